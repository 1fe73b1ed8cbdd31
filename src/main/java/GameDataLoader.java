/*
 * Reads gameData.bin once into static tables, all from one stream in a fixed order: header
 * offsets, three name dictionaries, named rectangles, map records, and then the item, skill,
 * quest, NPC, shop and event tables. After the maps are read, it builds ancestor paths from each
 * map's parent field and calls BattleStats.buildTables, which reads those map tables. Every count
 * and field width must match the file exactly, because the readers have no markers to resync on.
 * Any exception is printed and load returns, so tables that come later in the stream stay null.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

//数据加载动作
public final class GameDataLoader
{

    /**
     * rectCount rows of four shorts, read in file order right after each rectangle's name.
     */
    public static short[][] rects;
    public static String[][] mapInfo;//{{地图名称，背景图，对象包,}...}
    /**
     * Twelve shorts per map; field 2 is the parent map index, or -1 for a map without a parent,
     * and field 8 is copied into BattleStats.
     */
    public static short[][] mapStats;
    private static short[][] mapSeqA;//任务集合，随机
    private static short[][] mapSeqB;//剧情集合，随机
    /**
     * Length-prefixed per map; BattleStats copies the first twelve values, so rows used there need
     * at least twelve.
     */
    public static short[][] mapLists;
    /**
     * One row per map that no other map names as parent; each row starts with that map and then
     * lists its parents toward the root.
     */
    public static short[][] mapPaths;//地图祖先路径{{0,1,2,3,4}}
    public static String[][] itemInfo;//{{道具名称，描述，使用后描述,}...}
    public static short[][] itemStats;
    private static short[][] itemSeqA;//道具属性值(buff/elition/white/lunghui)
    public static short[][] itemSeqB;//道具效果集合{index;roundX;roundY;stateX;allRemove}
    public static String[][] skillInfo;//{{技能名称，描述，升级后描述,}...}
    public static short[][] skillStats;
    public static short[][] skillSeqA;//技能效果{index;back,back,frame;look,x,y;attack;frame1}
    public static short[][] skillSeqB;//状态buff{liveRound;specialState;addPercentAdd;levelMax;liveRound;liveRemove;addAdd;addMapSeq};dots monsSeq
    private static String[][] questInfo;//动态任务 {route1,route2..{0对话,1,2进入初始化,3提交任务,4给予,5道具,6数量,7动画,8x,9y,10路径点...}},pan,noSelectIn,noSelectOut,route
    private static short[][] questShorts;//grade;num;levelMin;levelMax;noBorn;mapBeginLevel;mapEndLevel;repeat
    private static short[][] questSeqs;//[10]奖励集合;NPCroot;mapSeq;itemSeq;stateSeq;{消耗index,素材数量}{必须参与某剧情}
    private static String[][] npcInfo;
    private static short[][] npcStats;
    /**
     * Per NPC, tagCount rows of four shorts; rows the file does not supply stay zero.
     */
    public static short[][][] npcTables;//剧情对应{int attackAnimIdx, live, otherArmyRound, gameEventIdx}
    private static short[][] npcShorts;//巡逻,范围x,y,w,h
    private static short[][] npcSeqA;//动态任务,同时会出现个(min实际添加数),url
    private static short[][] npcSeqB;//剧情集合

    private static String[][] shopInfo;//商店{{名称，商店标题,}...}
    private static short[][] shopStats;//{玩家无法购买的商店,是否抽卡}
    public static short[][] shopSeqA;//商店所处地图路径{地图index...}
    public static short[][] shopSeqB;//购买物品{index,数量}...
    public static short[][] shopSeqC;//为出售物品添加的属性{mod,min,max}

    private static String[][] eventInfo;//剧情名称,描述,{{剧情名称，描述}...}
    private static short[][] eventStats;//{任务index,rootX,rootY,状态index,地图集合至少一个,隐藏地图,地图index,是否隐藏,替换数量,等级min,等级max,物品index,测试类型,对话,默认动画,默认主动攻击力}
    private static short[][] eventSeqA;//剧情需要完成具体事件{{事件index(;默认addOver),数量，大概率}...}
    private static short[][] eventSeqB;//剧情奖赏{int rMin, rMax, propNeedRoundRMin, RoundRMax}
    private static int labelCount;
    private static int tagCount;
    private static int rectCount;
    private static String[] tagNames;
    private static String[] groupNames;
    private static String[] labelNames;
    private static String[] rectNames;

    /**
     * Expects Game.openResource to return a stream positioned at the start of the file.
     */
    public static void load() {
        Runtime.getRuntime().freeMemory();

        try {
            //读取文本
            DataInputStream is = Game.openResource("gameData.bin");
            //读取偏移位置
            int[] shift = new int[is.readByte() + 1];
            // The header byte plus one sets how many ints are read; a byte of 3 reads four ints.
            for (int i = 0; i < shift.length; i++) {
                shift[i] = is.readInt();
            }
            //跳过一个字节
            is.readByte();
            //读取字典
            tagNames = new String[tagCount = is.readByte()];
            // Every count in this part is a signed byte, so a stored count above 127 reads as
            // negative and the array allocation throws, which ends the load.
            for (int i = 0; i < tagCount; i++) {
                tagNames[i] = is.readUTF();
            }
            groupNames = new String[is.readByte()];
            for (int i = 0; i < groupNames.length; i++) {
                groupNames[i] = is.readUTF();
            }
            labelNames = new String[labelCount = is.readByte()];
            for (int i = 0; i < labelCount; i++) {
                labelNames[i] = is.readUTF();
            }
            //读取区域
            rectNames = new String[rectCount = is.readByte()];
            // Each rectangle is one UTF name followed by four shorts.
            rects = new short[rectCount][4];
            for (int i = 0; i < rectCount; i++) {
                rectNames[i] = is.readUTF();
                rects[i][0] = is.readShort();
                rects[i][1] = is.readShort();
                rects[i][2] = is.readShort();
                rects[i][3] = is.readShort();
            }
            //地图数据
            mapInfo = new String[is.readByte()][3];
            mapStats = new short[mapInfo.length][12];
            mapSeqA = new short[mapInfo.length][];
            mapSeqB = new short[mapInfo.length][];
            mapLists = new short[mapInfo.length][];
            Vector va = new Vector();
            // Per map the order is three UTF strings, twelve shorts, a byte-counted list
            // (mapSeqA), a length-prefixed list (mapLists) and a pair list (mapSeqB).
            for (int i = 0; i < mapInfo.length; i++) {
                va.addElement(String.valueOf(i));
                mapInfo[i][0] = is.readUTF();
                mapInfo[i][1] = is.readUTF();
                mapInfo[i][2] = is.readUTF();
                mapStats[i][0] = is.readShort();
                mapStats[i][1] = is.readShort();
                mapStats[i][2] = is.readShort();
                mapStats[i][3] = is.readShort();
                mapStats[i][4] = is.readShort();
                mapStats[i][5] = is.readShort();
                mapStats[i][6] = is.readShort();
                mapStats[i][7] = is.readShort();
                mapStats[i][8] = is.readShort();
                mapStats[i][9] = is.readShort();
                mapStats[i][10] = is.readShort();
                mapStats[i][11] = is.readShort();
                mapSeqA[i] = readCountedShorts(is);
                mapLists[i] = readLengthPrefixedShorts(is);
                mapSeqB[i] = readDoubledShorts(is);
            }
            //初始化所有地图为根节点
            int rootCount = mapInfo.length;
            // Starts true everywhere and is cleared for any map named as a parent, so after the
            // next loop true means a leaf map.
            boolean[] isChild = new boolean[mapInfo.length];
            for (int i = 0; i < mapInfo.length; i++) {
                isChild[i] = true;
            }

            //确立地图父子关系
            for (int i = 0; i < mapInfo.length; i++) {
                // Must be -1 or a valid map index, since it indexes isChild directly.
                short parent = mapStats[i][2];
                if (parent != -1) {
                    // rootCount is lowered once per distinct parent, so it ends at the leaf count.
                    if (isChild[parent]) {
                        rootCount--;
                    }
                    isChild[parent] = false;
                }
            }
            //设置地图祖先路径
            mapPaths = new short[rootCount][];
            int p = 0;
            // For maps 0 (parent -1), 1 (parent 0) and 2 (parent 0), rootCount ends at 2 and
            // mapPaths becomes {{1,0},{2,0}}.
            for (int i = 0; i < mapInfo.length; i++) {
                if (isChild[i]) {
                    //向父游历
                    Vector path = new Vector();
                    path.addElement(String.valueOf(i));
                    // The contains check ends the walk on a parent cycle: with 2 pointing to 0, 0
                    // to 1 and 1 to 0, the path is 2,0,1 and the repeat of 0 stops it.
                    for (short k = mapStats[i][2]; k != -1; k = mapStats[k][2]) {
                        if (path.contains(String.valueOf(k))) {
                            break;
                        }
                        path.addElement(String.valueOf(k));
                    }
                    mapPaths[p] = new short[path.size()];
                    for (int j = 0; j < path.size(); j++) {
                        // The Vector holds indexes as decimal strings, so each one is parsed back
                        // to a short here.
                        mapPaths[p][j] = Short.parseShort((String) path.elementAt(j));
                    }
                    p++;
                }
            }

            //构建战功排列
            BattleStats.buildTables();
            // The table readers share one sequential stream, so they must keep this order.
            loadItemTables(is);
            loadSkillTables(is);
            loadQuestTables(is);
            loadNpcTables(is);
            loadShopTables(is);
            loadEventTables(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One signed byte count, then that many shorts.
     */
    private static short[] readLengthPrefixedShorts(DataInputStream is) throws IOException {
        int count;
        short[] values = new short[count = is.readByte()];
        for (int i = 0; i < count; i++) {
            values[i] = is.readShort();
        }
        return values;
    }

    /**
     * The byte counts pairs, and twice that many shorts are read; a count of 3 reads six shorts.
     */
    private static short[] readDoubledShorts(DataInputStream is) throws IOException {
        int count = is.readByte();
        short[] values;
        int count2 = count << 1;
        values = new short[count2];
        for (int i = 0; i < count2; i++) {
            values[i] = is.readShort();
        }
        return values;
    }

    /**
     * Same byte-count layout as readLengthPrefixedShorts; the two are used for different tables.
     */
    private static short[] readCountedShorts(DataInputStream is) throws IOException {
        short[] values;
        int count = is.readByte();
        values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = is.readShort();
        }
        return values;
    }

    /**
     * Per item: three UTF strings, nine shorts, a byte-counted list (itemSeqA) and a
     * length-prefixed list (itemSeqB).
     */
    private static void loadItemTables(DataInputStream is) throws IOException {
        //道具 {{道具名称，描述，使用后描述,},...}
        //道具属性值
        //道具效果集合{index;roundX;roundY;stateX;allRemove}

        itemInfo = new String[is.readByte()][3];
        itemStats = new short[itemInfo.length][9];
        itemSeqA = new short[itemInfo.length][];
        itemSeqB = new short[itemInfo.length][];
        for (int i = 0; i < itemInfo.length; i++) {
            itemInfo[i][0] = is.readUTF();
            itemInfo[i][1] = is.readUTF();
            itemInfo[i][2] = is.readUTF();
            itemStats[i][0] = is.readShort();
            itemStats[i][1] = is.readShort();
            itemStats[i][2] = is.readShort();
            itemStats[i][3] = is.readShort();
            itemStats[i][4] = is.readShort();
            itemStats[i][5] = is.readShort();
            itemStats[i][6] = is.readShort();
            itemStats[i][7] = is.readShort();
            itemStats[i][8] = is.readShort();
            itemSeqA[i] = readCountedShorts(is);
            itemSeqB[i] = readLengthPrefixedShorts(is);
        }
    }

    /**
     * Per skill: three UTF strings, eight shorts, a length-prefixed list (skillSeqA) and a pair
     * list (skillSeqB).
     */
    private static void loadSkillTables(DataInputStream is) throws IOException {

        //技能 {{技能名称，描述，升级后描述,},...}
        //技能 {最大等级,战纹,index,价格，攻击敌方,攻击队友,是否附带状态,攻击打断}
        //技能效果{index;返回，返回，frame;准心,x,y;攻击;frame1}
        //状态buff
        skillInfo = new String[is.readByte()][3];
        skillStats = new short[skillInfo.length][8];
        skillSeqA = new short[skillInfo.length][];
        skillSeqB = new short[skillInfo.length][];
        for (int i = 0; i < skillInfo.length; i++) {
            skillInfo[i][0] = is.readUTF();
            skillInfo[i][1] = is.readUTF();
            skillInfo[i][2] = is.readUTF();
            skillStats[i][0] = is.readShort();
            skillStats[i][1] = is.readShort();
            skillStats[i][2] = is.readShort();
            skillStats[i][3] = is.readShort();
            skillStats[i][4] = is.readShort();
            skillStats[i][5] = is.readShort();
            skillStats[i][6] = is.readShort();
            skillStats[i][7] = is.readShort();
            skillSeqA[i] = readLengthPrefixedShorts(is);
            skillSeqB[i] = readDoubledShorts(is);
        }
    }

    /**
     * Reads one string per quest, so questInfo[i][1] stays null. Counts here are shorts, not
     * bytes, unlike the map and item tables.
     */
    private static void loadQuestTables(DataInputStream is) throws IOException {
        //动态任务 {route1,route2..{0对话,1,2进入初始化,3提交任务,4给予,5道具,6数量,7动画,8x,9y,10路线...}},pan,noSelectIn,noSelectOut,route
        //动态任务 grade;num;levelMin;levelMax;noBorn;mapBeginLevel;mapEndLevel;repeat
        //动态任务 奖励集合;NPCroot;mapSeq;itemSeq;stateSeq;{消耗index,素材数量}
        questInfo = new String[is.readByte()][2];
        questShorts = new short[questInfo.length][8];
        questSeqs = new short[questInfo.length][];
        for (int i = 0; i < questInfo.length; i++) {
            questInfo[i][0] = is.readUTF();
            int as = is.readShort();
            // Replaces the eight-slot row allocated above, with a length taken from the file.
            questShorts[i] = new short[as];
            for (int j = 0; j < questShorts[i].length; j++) {
                questShorts[i][j] = is.readShort();
            }
            as = is.readShort();
            // The stored count is in pairs, so 4 reads eight shorts.
            int a= as << 1;
            questSeqs[i] = new short[a];
            for (int j = 0; j < questSeqs[i].length; j++) {
                questSeqs[i][j] = is.readShort();
            }
        }
    }

    /**
     * Per NPC: two strings, fifteen shorts, a short count of four-short rows, five shorts, a pair
     * list and a byte-counted list.
     */
    private static void loadNpcTables(DataInputStream is) throws IOException {

        //巡逻,范围,范围
        //动态任务,同时会出现个(min实际添加数),url
        npcInfo = new String[is.readByte()][2];
        npcStats = new short[npcInfo.length][15];
        // Sized by tagCount from the dictionary read earlier; a row count above tagCount throws.
        npcTables = new short[npcInfo.length][tagCount][4];
        npcShorts = new short[npcInfo.length][5];
        npcSeqA = new short[npcInfo.length][];
        npcSeqB = new short[npcInfo.length][];
        for (int i = 0; i < npcInfo.length; i++) {
            npcInfo[i][0] = is.readUTF();
            npcInfo[i][1] = is.readUTF();
            npcStats[i][0] = is.readShort();
            npcStats[i][1] = is.readShort();
            npcStats[i][2] = is.readShort();
            npcStats[i][3] = is.readShort();
            npcStats[i][4] = is.readShort();
            npcStats[i][5] = is.readShort();
            npcStats[i][6] = is.readShort();
            npcStats[i][7] = is.readShort();
            npcStats[i][8] = is.readShort();
            npcStats[i][9] = is.readShort();
            npcStats[i][10] = is.readShort();
            npcStats[i][11] = is.readShort();
            npcStats[i][12] = is.readShort();
            npcStats[i][13] = is.readShort();
            npcStats[i][14] = is.readShort();
            int rs = is.readShort();
            for (int j = 0; j < rs; j++) {
                npcTables[i][j][0] = is.readShort();
                npcTables[i][j][1] = is.readShort();
                npcTables[i][j][2] = is.readShort();
                npcTables[i][j][3] = is.readShort();
            }
            npcShorts[i][0] = is.readShort();
            npcShorts[i][1] = is.readShort();
            npcShorts[i][2] = is.readShort();
            npcShorts[i][3] = is.readShort();
            npcShorts[i][4] = is.readShort();
            rs = is.readShort();
            int  a= rs << 1;
            npcSeqA[i] = new short[a];
            for (int j = 0; j < npcSeqA[i].length; j++) {
                npcSeqA[i][j] = is.readShort();
            }
            npcSeqB[i] = readCountedShorts(is);
        }
    }

    /**
     * Per shop: two strings, two shorts, then three lists, each preceded by a short count.
     */
    private static void loadShopTables(DataInputStream is) throws IOException {

        //商店{{名称，商店标题,}...}
        //商店{玩家无法购买的商店,是否抽卡}
        shopInfo = new String[is.readByte()][2];
        shopStats = new short[shopInfo.length][2];
        shopSeqA = new short[shopInfo.length][];
        shopSeqB = new short[shopInfo.length][];
        shopSeqC = new short[shopInfo.length][];
        for (int i = 0; i < shopInfo.length; i++) {
            shopInfo[i][0] = is.readUTF();
            shopInfo[i][1] = is.readUTF();
            shopStats[i][0] = is.readShort();
            shopStats[i][1] = is.readShort();
            int j = is.readShort();
            shopSeqA[i] = new short[j];
            for (int k = 0; k < shopSeqA[i].length; k++) {
                shopSeqA[i][k] = is.readShort();
            }
            j = is.readShort();
            shopSeqB[i] = new short[j];
            for (int k = 0; k < shopSeqB[i].length; k++) {
                shopSeqB[i][k] = is.readShort();
            }
            j = is.readShort();
            shopSeqC[i] = new short[j];
            for (int k = 0; k < shopSeqC[i].length; k++) {
                shopSeqC[i][k] = is.readShort();
            }

        }
    }

    /**
     * Per event: two strings, sixteen shorts, a byte-counted list (eventSeqA) and a
     * length-prefixed list (eventSeqB).
     */
    private static void loadEventTables(DataInputStream is) throws IOException {

        //剧情{{名称，描述,},...}
        //剧情奖励{Ng,Nk}
        //剧情奖赏 消耗属性集合,数量
        eventInfo = new String[is.readByte()][2];
        eventStats = new short[eventInfo.length][16];
        eventSeqA = new short[eventInfo.length][];
        eventSeqB = new short[eventInfo.length][];
        for (int i = 0; i < eventInfo.length; i++) {
            eventInfo[i][0] = is.readUTF();
            eventInfo[i][1] = is.readUTF();
            eventStats[i][0] = is.readShort();
            eventStats[i][1] = is.readShort();
            eventStats[i][2] = is.readShort();
            eventStats[i][3] = is.readShort();
            eventStats[i][4] = is.readShort();
            eventStats[i][5] = is.readShort();
            eventStats[i][6] = is.readShort();
            eventStats[i][7] = is.readShort();
            eventStats[i][8] = is.readShort();
            eventStats[i][9] = is.readShort();
            eventStats[i][10] = is.readShort();
            eventStats[i][11] = is.readShort();
            eventStats[i][12] = is.readShort();
            eventStats[i][13] = is.readShort();
            eventStats[i][14] = is.readShort();
            eventStats[i][15] = is.readShort();
            eventSeqA[i] = readCountedShorts(is);
            eventSeqB[i] = readLengthPrefixedShorts(is);
        }
    }
}
