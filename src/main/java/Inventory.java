/*
 * Runs the in-game menus as a stack of numbered modes kept in static state. pushMode enters a mode
 * and resets that page's state, updateMenu handles one frame of input for the top mode, and
 * paintCurrentMode draws every stacked mode from the bottom up. All pages share one ItemMenu list,
 * the current Hero and a set of showing* flags; each flag marks a popup layered over a page, and
 * that popup takes input before the page does. A separate modal dialog is opened with showDialog,
 * grown and driven by updateDialog and drawn by paintDialog, and the save and load modes read its
 * selectedButton. The class also draws the in-game stat bars and animates a centered panel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Inventory {

	/**
	 * Shared list controller for every page. Each mode reconfigures it with setMode when entered,
	 * then reads its cursor and items; a page that reads it without calling setMode shows whatever
	 * the last page left there.
	 */
	private static ItemMenu inventory = ItemMenu.INSTANCE;

	/**
	 * Tab index that handleSubMenuInput saw on the previous frame. Entering mode 4 resets it to 0,
	 * and so does finishing a skill upgrade.
	 */
	private static byte lastCategory = 0;

	private static String[] categoryNames = new String[] { "物品", "装备", "特殊" };

	/**
	 * Selector for the three category tabs, in the layout used by pollNavigation: [0] index, [1]
	 * count, [2] layout.
	 */
	private static byte[] categoryTab = new byte[3];

	/**
	 * True from showDialog until updateDialog accepts a button key.
	 */
	public static boolean open;

	/**
	 * Current animated dialog size. It starts at 0 and grows by 50 per updateDialog call until it
	 * reaches minWidth and minHeight.
	 */
	private static int dialogWidth;

	private static int dialogHeight;

	/**
	 * Result of the last dialog. It is 0 while the dialog is open, 1 for key 4096, 2 for key 8192
	 * and 3 for key 128 or 16384. Modes 13 and 111 poll it to close their popups.
	 */
	private static int selectedButton;

	/**
	 * Full size for the current dialogType. Content and key handling wait until the dialog has
	 * grown to this size.
	 */
	private static int minWidth;

	private static int minHeight;

	private static String title;

	private static String leftButtonText;

	private static String rightButtonText;

	/**
	 * Vertical text scroll for the dialog. It is 0 or negative and changes by LINE_HEIGHT + 2 per
	 * key press.
	 */
	private static int scrollOffset;

	/**
	 * Text height returned by drawWrappedText during the last paintDialog. updateDialog compares
	 * it with the visible height to decide whether scrolling is allowed.
	 */
	private static int contentHeight;

	/**
	 * Dialog type. Types 0, 1, 3 and 4 set the size. Type 3 also moves the title down 12 pixels
	 * and ignores the confirm keys, and type 4 draws the title with the simpler wrapped-text call.
	 */
	private static int dialogType = 0;

	/**
	 * Top-left corner of the animated panel, recomputed by stepPanelAnimation so the panel stays
	 * centered on the 320x240 screen.
	 */
	public static int panelX;

	public static int panelY;

	/**
	 * Current panel size, which grows toward targetWidth and targetHeight.
	 */
	public static int animWidth;

	public static int animHeight;

	public static int targetWidth;

	public static int targetHeight;

	/**
	 * Mode below the top of the stack, or -1 when the stack holds only one entry.
	 */
	private static int previousMode;

	/**
	 * Mode on top of the stack; it selects the branch in updateMenu and the setup run in pushMode.
	 * It is -1 once the stack is popped empty.
	 */
	private static int currentMode;

	/**
	 * Stack of open modes, up to 15 deep. stackTop is the index of the top entry and is -1 when
	 * the stack is empty.
	 */
	private static int[] modeStack = new int[15];

	private static int stackTop = -1;

	private static Hero player;

	/**
	 * Scratch rectangle (x, y, width, height) that several draw methods overwrite before each use.
	 */
	private static short[] textRect;

	/**
	 * Counts 0 to 6 and wraps, advancing once per updateMenu call.
	 */
	private static int frameCounter;

	/**
	 * Text copies of Hero combat values, filled by refreshStatLabels. Pairs such as HP are stored
	 * as "current/max", and the status and equipment pages draw them until the next refresh.
	 */
	private static String[] statLabels = new String[13];

	/**
	 * Output buffer for Animation.advanceCursor; drawPlayerSprite reads element 0 back as the
	 * frame to draw.
	 */
	private static short[] bounds = new short[2];

	private static boolean showingDetail = false;

	private static boolean showingWarning = false;

	/**
	 * Stats of the highlighted equipment, drawn as signed numbers on the equipment page. Both
	 * arrays are replaced by the arrays returned from Hero.copyStats and getEquipDiff, and
	 * clearEquipStats zeroes whichever arrays are held at the time.
	 */
	private static short[] equipStatDelta = new short[12];

	/**
	 * Per-stat change that equipping the highlighted item would cause. Only its sign is used, to
	 * choose the text style.
	 */
	private static short[] equipStatDiff = new short[12];

	private static boolean showingCannotUse = false;

	private static String cannotUseText = "不能使用";

	private static boolean showingActionMenu;

	/**
	 * Row of the two-entry action menu, 0 or 1. Key 1 or 2 toggles it. Row 0 uses or equips the
	 * item, and row 1 opens the sell quantity.
	 */
	private static int actionIndex;

	private static boolean showingQuantity;

	/**
	 * Sell amount, kept between 1 and the current item's getSubIndex value.
	 */
	private static int quantity = 1;

	private static boolean showingUnequipPrompt = false;

	private static String unequipPrompt = "已装备物品，是否卸载？";

	/**
	 * Horizontal selector over the 10 skill icons on mode 7. After an upgrade it is moved to the
	 * new skill.
	 */
	private static byte[] skillPageCursor = new byte[3];

	/**
	 * Vertical selector with four entries. Entries 0 to 2 are the ingredient slots and entry 3 is
	 * the upgrade button.
	 */
	private static byte[] skillCursor = new byte[3];

	/**
	 * Item code placed in each ingredient slot, or -1 when the slot is empty. Entering mode 9
	 * clears every slot.
	 */
	private static short[] skillSlots = new short[3];

	private static boolean confirmUpgrade;

	private static boolean selectingSlot;

	private static boolean skillApplied = false;

	private static boolean skillSlotSelected = false;

	private static boolean skillFull = false;

	/**
	 * Skill index derived from the three slotted items. It selects animations 1500 + n and 1510 +
	 * n and is passed to BattleStats.activate when it lies in 0 to 9.
	 */
	private static int upgradeSkill;

	private static byte[] menuCursorS = new byte[3];

	/**
	 * Two horizontal tabs for the quest list: 0 shows active quests and 1 shows finished ones.
	 */
	private static byte[] questTab = new byte[3];

	/**
	 * One row per quest: [i][0] is the title with a status suffix, [i][1] the body shown on the
	 * detail page.
	 */
	private static String[][] listEntries;

	/**
	 * Pager for the quest list: [0] row on screen, [1] page, [2] page count, [3] page size 5, [4]
	 * entries on the last page, [5] and [6] the constants set by initPager, [7] row height and [8]
	 * scroll within the page.
	 */
	private static byte[] pagerState = new byte[9];

	private static boolean showingDetailPage;

	/**
	 * Absolute quest index whose body the detail page shows.
	 */
	private static int detailIndex = 0;

	/**
	 * Horizontal selector over the six main-menu entries.
	 */
	private static byte[] mainMenuState = new byte[3];

	private static String[] mainMenuLabels = new String[] { "属性", "装备", "背包", "技能", "卡牌", "系统" };

	/**
	 * Copy of mainMenuState[0] taken each frame, used by paintCurrentMode to pick the highlighted
	 * cell.
	 */
	private static int mainMenuIndex;

	private static byte shopIndex;

	/**
	 * Shop stock type. 0 buys through addItem and lists with setMode(9); 1 buys through addPotion
	 * and lists with setMode(10).
	 */
	private static byte shopKind = 0;

	private static boolean showingBuyQuantity = false;

	private static boolean showingNotEnough = false;

	private static String notEnoughText = "金币不足";

	/**
	 * Purchase amount, kept between 1 and 999.
	 */
	private static int buyQuantity = 1;

	/**
	 * Each save or load flag records which showDialog popup is open, so selectedButton is read in
	 * the right context. Only one of them is set at a time.
	 */
	private static boolean showingNoSaveDialog;

	private static boolean showingReadError;

	private static boolean showingOverwriteDialog;

	private static boolean showingSaveError;

	private static boolean showingBusyDialog;

	private static boolean showingSaveSuccess;

	/**
	 * Selected save row, 0 or 1. The matching game slot number is saveSlot + 1.
	 */
	private static int saveSlot;

	/**
	 * Display names of the two save slots, indexed by saveSlot and refreshed after every write.
	 */
	private static String[] saveSlotNames;

	public static Image expImage;

	public static boolean loaded = false;

	static {
		initSelector(categoryTab, categoryNames.length, 0);
		initSelector(mainMenuState, mainMenuLabels.length, 0);
	}

	/**
	 * Sets up a five-per-page pager. For 12 entries this gives 3 pages with 2 on the last. For 10
	 * entries it gives 2 pages with 5 on the last, because an exact multiple keeps a full last
	 * page. For 0 entries it gives 0 pages. The cursor, page and scroll fields all start at 0.
	 */
	private static void initPager(byte[] pager, int count, int start, byte b1, byte b2, int rowHeight) {
		pager[0] = 0;
		pager[1] = 0;
		pager[7] = (byte) rowHeight;
		byte pages = (byte) (count / 5);
		if (count % 5 != 0) {
			pages++;
		}
		pager[2] = (byte) pages;
		pager[3] = (byte) 5;
		byte last = (byte) (count % 5);
		// Without this case, 10 entries would record 0 on the last page and pagerItemCount would
		// report 5.
		if (count != 0 && count % 5 == 0) {
			last = (byte) pager[3];
		}
		pager[4] = (byte) last;
		pager[5] = (byte) -1;
		pager[6] = (byte) 2;
		pager[8] = (byte) 0;
	}

	/**
	 * Total entries the pager holds: full pages times 5 plus the last page. For example, 3 pages
	 * with 2 on the last gives 2 * 5 + 2 = 12.
	 */
	private static int pagerItemCount(byte[] pager) {
		if (pager[2] == 0) {
			return 0;
		}

		return (pager[2] - 1) * pager[3] + pager[4];
	}

	/**
	 * Number of rows on the current page, which is the last-page count only when the page index is
	 * the final page.
	 */
	private static byte pagerPageItems(byte[] pager) {
		if (pager[2] == 0) {
			return 0;
		}

		if (pager[1] == pager[2] - 1) {
			return pager[4];
		}

		return pager[3];
	}

	/**
	 * Absolute index of the highlighted entry: page * 5 + scroll + row. Page 1 with scroll 0 and
	 * row 3 gives entry 8.
	 */
	private static byte pagerCursorIndex(byte[] pager) {
		return (byte) (pager[1] * pager[3] + pager[8] + pager[0]);
	}

	/**
	 * Absolute index of the first visible row. drawListPage adds the row number to it.
	 */
	private static byte pagerScrollIndex(byte[] pager) {
		return (byte) (pager[1] * pager[3] + pager[8]);
	}

	/**
	 * Sets up a selector read by pollNavigation: [0] = 0, [1] = entry count and [2] = layout.
	 * The static block gives categoryTab 3 horizontal entries and mainMenuState 6.
	 */
	private static void initSelector(byte[] selector, int count, int layout) {
		selector[0] = 0;
		selector[1] = (byte) count;
		selector[2] = (byte) layout;
	}

	// Simple selector: [0] is the selected index, [1] the entry count and [2] the layout
	// (0 horizontal, 1 vertical). Returns -1 on confirm, -2 on back, -3 when nothing happened.
	private static int pollNavigation(byte[] pager) {
		int result = -3;
		// Each key always yields the same code in both layouts: key 4 gives -7, key 8 gives -6,
		// key 1 gives -4 and key 2 gives -5. The layout only decides which pair also moves the
		// index. The move wraps, so with 3 entries a decrement from 0 goes to 2.
		if ((pager[2] == 0 && Input.isKeyPressed(4)) || (pager[2] == 1 && Input.isKeyPressed(1))) {
			pager[0] = (byte) (--pager[0] < 0 ? pager[1] - 1 : pager[0]);
			if (pager[2] == 0) {
				result = -7;
			}

			if (pager[2] == 1) {
				result = -4;
			}
		}

		if ((pager[2] == 0 && Input.isKeyPressed(8)) || (pager[2] == 1 && Input.isKeyPressed(2))) {
			pager[0] = (byte) (++pager[0] > pager[1] - 1 ? 0 : pager[0]);
			if (pager[2] == 0) {
				result = -6;
			}

			if (pager[2] == 1) {
				result = -5;
			}
		}

		// Keys on the other axis only report a code and leave the index alone. Callers such as
		// mode 8 use -7 and -6 to detect tab changes.
		if ((pager[2] == 0 && Input.isKeyPressed(1)) || (pager[2] == 1 && Input.isKeyPressed(4))) {
			if (pager[2] == 0) {
				result = -4;
			}

			if (pager[2] == 1) {
				result = -7;
			}
		}

		if ((pager[2] == 0 && Input.isKeyPressed(2)) || (pager[2] == 1 && Input.isKeyPressed(8))) {
			if (pager[2] == 0) {
				result = -5;
			}

			if (pager[2] == 1) {
				result = -6;
			}
		}

		// Confirm and back override any move code, but a move already applied to [0] in the same
		// frame stays.
		if (Input.isKeyPressed(20480)) {
			result = -1;
		} else if (Input.isKeyPressed(8192) || Input.isKeyPressed(32768)) {
			result = -2;
		}

		return result;
	}

	/**
	 * The category tabs (items, equipment, special) are three separate modes. The tab index maps 0
	 * to mode 4, 1 to mode 10 and 2 to mode 6. Popping before pushing swaps the tab in place
	 * rather than stacking it. lastCategory holds the tab seen last frame, so the switch runs only on
	 * a change. Returns true when the frame's input was consumed.
	 */
	private static boolean handleSubMenuInput() {
		// The poll has already moved categoryTab[0], so comparing it with lastCategory detects a
		// tab change even when the key code is ignored.
		int nav = pollNavigation(categoryTab);
		byte sub = categoryTab[0];
		if (sub != lastCategory) {
			lastCategory = sub;
			switch (sub) {
			case 0:
				popMenuMode();
				pushMode(4);
				break;
			case 1:
				popMenuMode();
				pushMode(10);
				break;
			case 2:
				popMenuMode();
				pushMode(6);
				break;
			default:
				break;
			}

			Input.reset();
			return true;
		}

		// Back from any category tab replaces the tab with the main menu, mode 11.
		if (nav == -2) {
			popMenuMode();
			pushMode(11);
			Input.reset();
			return true;
		}

		return false;
	}

	/**
	 * Opens the modal dialog at zero size; updateDialog then grows it over the following frames.
	 * Passing the literal "" for a button text hides that button and disables its key.
	 */
	public static void showDialog(String titleText, String leftText, String rightText, int type) {
		title = titleText;
		leftButtonText = leftText;
		rightButtonText = rightText;
		if (leftText == "") {
			leftButtonText = null;
		}

		if (rightText == "") {
			rightButtonText = null;
		}

		dialogWidth = 0;
		dialogHeight = 0;
		selectedButton = 0;
		open = true;
		scrollOffset = 0;
		dialogType = type;
		// For type 0, + binds tighter than << in Java, so the height is four lines of LINE_HEIGHT
		// + 2 plus 3. Types not listed keep the previous minimum size.
		switch (type) {
		case 0:
			minWidth = 290;
			minHeight = (UiConstants.LINE_HEIGHT + 2 << 2) + 3;
			break;
		case 1:
		case 4:
			minWidth = 290;
			minHeight = 145;
			break;
		case 3:
			minWidth = 318;
			minHeight = 238;
			break;
		default:
			break;
		}

		short[] leftKeyRect = new short[4];
		leftKeyRect[0] = (short) (320 - minWidth >> 1);
		leftKeyRect[1] = (short) ((240 + minHeight >> 1) - UiConstants.LINE_HEIGHT);
		leftKeyRect[2] = (short) (UiConstants.CHAR_WIDTH << 2);
		leftKeyRect[3] = 240;
		short[] rightKeyRect = new short[4];
		rightKeyRect[0] = (short) ((320 + minWidth >> 1) - (UiConstants.CHAR_WIDTH << 2));
		rightKeyRect[1] = (short) ((240 + minHeight >> 1) - UiConstants.LINE_HEIGHT);
		rightKeyRect[2] = (short) (UiConstants.CHAR_WIDTH << 2);
		rightKeyRect[3] = 240;
	}

	/**
	 * Centers the dialog on a 320x240 screen. It draws a fill inset by 3 and three nested borders
	 * at the current animated size, and text and buttons appear only once the full size is
	 * reached.
	 */
	public static void paintDialog(Graphics graphics) {
		int left = (320 - dialogWidth) / 2;
		int top = (240 - dialogHeight) / 2;
		GameUtils.fillRectColor(graphics, left + 3, top + 3, dialogWidth - 4, dialogHeight - 4, 7400946);
		drawRectColor(graphics, left, top, dialogWidth, dialogHeight, 2303268);
		drawRectColor(graphics, left + 1, top + 1, dialogWidth - 2, dialogHeight - 2, 9496760);
		drawRectColor(graphics, left + 2, top + 2, dialogWidth - 4, dialogHeight - 4, 1341075);
		if (dialogWidth >= minWidth && dialogHeight >= minHeight) {
			graphics.setColor(15132164);
			if (title != null) {
				int titleOffset = 0;
				if (dialogType == 3) {
					titleOffset += 12;
				}

				if (dialogType == 4) {
					// Anchor 20 is Graphics.TOP | Graphics.LEFT. This branch passes no colors,
					// while other types center the title with an outline.
					contentHeight = GameUtils.drawWrappedText(graphics, title, scrollOffset, left + 3, top + titleOffset + 5, dialogWidth - 8, dialogHeight - 22 - titleOffset, 20);
				} else {
					contentHeight = GameUtils.drawWrappedText(graphics, title, scrollOffset, left + 3, top + titleOffset + 5, dialogWidth - 8, dialogHeight - 22 - titleOffset, Graphics.HCENTER | Graphics.TOP, 6961408, 16777215);
				}
			}

			if (leftButtonText != null) {
				// Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, which pins each button text
				// to a lower corner of the dialog.
				GameUtils.drawOutlinedString(graphics, leftButtonText, left + 4, top + dialogHeight - 2, 36, 16777215, 0);
			}

			if (rightButtonText != null) {
				GameUtils.drawOutlinedString(graphics, rightButtonText, left + dialogWidth - 4, top + dialogHeight - 2, 40, 16777215, 0);
			}
		}
	}

	/**
	 * Call once per frame while open is true. Growth frames add 50 to each side up to the minimum,
	 * so a 290x145 dialog needs 6 calls for its width and 3 for its height. After that the call
	 * reads button or scroll keys.
	 */
	public static void updateDialog() {
		if (dialogWidth >= minWidth && dialogHeight >= minHeight) {
			if (Input.isKeyPressed(4096) && leftButtonText != null) {
				selectedButton = 1;
				open = false;
			} else if (Input.isKeyPressed(8192) && rightButtonText != null) {
				selectedButton = 2;
				open = false;
			} else if ((Input.isKeyPressed(128) || Input.isKeyPressed(16384)) && leftButtonText != null) {
				if (dialogType == 3) {
					return;
				}

				selectedButton = 3;
				open = false;
			} else {
				// Scrolling keeps the input state
				if (Input.isKeyPressed(1)) {
					// Scrolling only works when the text is at least as tall as the visible area,
					// dialogHeight - 22. Key 1 moves back toward the top and stops at 0.
					if (contentHeight >= dialogHeight - 22) {
						scrollOffset += UiConstants.LINE_HEIGHT + 2;
						if (scrollOffset > 0) {
							scrollOffset = 0;
						}
					}
				} else if (Input.isKeyPressed(2)) {
					if (contentHeight >= dialogHeight - 22) {
						// Key 2 scrolls only while hidden text remains. With a visible height of
						// 123, content of 200 and offset -80, the check 80 + 123 < 200 fails, so
						// scrolling stops.
						if (Math.abs(scrollOffset) + (dialogHeight - 22) < contentHeight) {
							scrollOffset -= UiConstants.LINE_HEIGHT + 2;
						}
					}
				}
				return;
			}
		} else {
			dialogWidth += 50;
			if (dialogWidth > minWidth) {
				dialogWidth = minWidth;
			}

			dialogHeight += 50;
			if (dialogHeight > minHeight) {
				dialogHeight = minHeight;
			}
		}

		// Reached after a button closes the dialog and on every growth frame, but not after a
		// scroll key or an ignored type 3 confirm.
		Input.reset();
	}

	/**
	 * Resets the panel to zero size at the top-left corner. The target width is fixed at 256, and
	 * only the height comes from the arguments.
	 */
	public static void startPanelAnimation(int width, int height) {
		targetWidth = 256;
		targetHeight = height;
		panelX = 0;
		panelY = 0;
		animWidth = 0;
		animHeight = 0;
	}

	/**
	 * Grows both sides by 60 per call, clamped to the target, and recenters the panel. A 256x200
	 * target takes 5 calls that return true, and the sixth returns false.
	 */
	public static boolean stepPanelAnimation() {
		if (animWidth >= targetWidth && animHeight >= targetHeight) {
			return false;
		}

		animWidth += 60;
		animHeight += 60;
		if (animWidth > targetWidth) {
			animWidth = targetWidth;
		}

		if (animHeight > targetHeight) {
			animHeight = targetHeight;
		}

		panelX = (320 - animWidth) / 2;
		panelY = (240 - animHeight) / 2;
		return true;
	}

	public static boolean isPanelOpen() {
		return animWidth == targetWidth && animHeight == targetHeight;
	}

	public static void setPlayer(Hero hero) {
		player = hero;
	}

	/**
	 * Snapshots Hero combat values as text. It must run again after stats change, which happens on
	 * entering modes 3 and 5 and after equipping on mode 5. The pairs [10]/[26], [4]/[5], [6]/[7]
	 * and [44]/[45] are the same value/maximum pairs that drawStatBars uses.
	 */
	private static void refreshStatLabels() {
		statLabels[0] = String.valueOf(player.combat[8]);
		statLabels[1] = String.valueOf(player.combat[9]);
		statLabels[2] = String.valueOf(player.combat[40]);
		statLabels[3] = String.valueOf(player.combat[2]);
		statLabels[4] = String.valueOf(player.combat[36]);
		statLabels[5] = String.valueOf(player.combat[11]);
		statLabels[6] = String.valueOf(player.combat[0]);
		statLabels[7] = new StringBuffer().append(String.valueOf(player.combat[10])).append("/").append(String.valueOf(player.combat[26])).toString();
		statLabels[8] = new StringBuffer().append(String.valueOf(player.combat[4])).append("/").append(String.valueOf(player.combat[5])).toString();
		statLabels[9] = new StringBuffer().append(String.valueOf(player.combat[6])).append("/").append(String.valueOf(player.combat[7])).toString();
		statLabels[12] = new StringBuffer().append(String.valueOf(player.combat[44])).append("/").append(String.valueOf(player.combat[45])).toString();
	}

	/**
	 * Handles one frame of input for currentMode. Each mode checks its popup flags first, in a
	 * fixed order, so only the topmost layer acts. Break and return both end the call.
	 */
	public static void updateMenu() {
		if (++frameCounter > 6) {
			frameCounter = 0;
		}

		switch (currentMode) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			return;
		case 3:
			// The status page only listens for back, which returns to the main menu.
			if (Input.isKeyPressed(8192)) {
				popMenuMode();
				pushMode(11);
			}
			return;
		case 4:
			// Mode 4 is the consumables tab. The popups are checked in this order: cannot-use,
			// sell quantity, action menu, then tab switching, then the list itself.
			if (showingCannotUse) {
				if (Input.isKeyPressed(8192)) {
					showingCannotUse = false;
				}
				break;

			} else if (showingQuantity) {
				// Key 4 lowers and key 8 raises the amount, capped at the current item's
				// getSubIndex value.
				if (Input.isKeyPressed(4)) {
					if (quantity > 1) {
						--quantity;
					} else {
						quantity = 1;
					}
				} else if (Input.isKeyPressed(8)) {
					if (quantity < inventory.currentItem().getSubIndex()) {
						++quantity;
					} else {
						quantity = inventory.currentItem().getSubIndex();
					}
				} else {
					if (!Input.isKeyPressed(20480)) {
						if (Input.isKeyPressed(8192)) {
							showingQuantity = false;
						}
						break;
					}

					// Sale price is quantity * cost / 2, rounded down after multiplying. Three
					// items costing 25 each return 75 / 2 = 37 gold. The list is refreshed because
					// the stack may shrink or vanish.
					player.removePotionItem(inventory.currentItem(), quantity);
					player.addGold(quantity * inventory.currentItem().getCost() / 2);
					showingQuantity = false;
					inventory.refresh();
				}
				break;

			} else if (showingActionMenu) {
				if (Input.isKeyPressed(1) || Input.isKeyPressed(2)) {
					actionIndex = actionIndex == 0 ? 1 : 0;
				}

				if (Input.isKeyPressed(20480)) {
					switch (actionIndex) {
					case 0:
						showingActionMenu = false;
						// Uses the potion through Game.hero, while selling goes through player.
						// pushMode resets player to Game.hero on modes 3, 5, 7 and 11.
						Game.hero.usePotion(inventory.currentItem());
						inventory.refresh();
						break;
					case 1:
						showingActionMenu = false;
						showingQuantity = true;
						quantity = 1;
						break;
					default:
						break;
					}
				}

				if (Input.isKeyPressed(8192)) {
					showingActionMenu = false;
				}
				break;
			} else if (handleSubMenuInput()) {
				break;

			} else {
				inventory.moveCursor();
				GameItem current = inventory.currentItem();
				if (Input.isKeyPressed(20480) && inventory.getCount() > 0) {
					// Items whose getPower is 1 open the cannot-use notice instead of the action
					// menu. Confirm on an empty list does nothing.
					if (current.getPower() == 1) {
						showingCannotUse = true;
					} else {
						showingActionMenu = true;
						actionIndex = 0;
					}
				}
			}
			return;
		case 5:
			// Mode 5 is the equipment page. Without showingDetail it lists the equipment slots;
			// with it, it lists candidates for the chosen slot. The warning popup sits above both.
			if (showingWarning) {
				if (Input.isKeyPressed(8192)) {
					showingWarning = false;
				}
				break;

			} else if (showingDetail) {
				inventory.moveCursor();
				if (inventory.currentItem() != null) {
					// The preview arrays are refreshed every frame from the highlighted candidate.
					// When the cursor is on a row with no item, they are zeroed.
					equipStatDelta = Hero.copyStats(inventory.currentItem());
					equipStatDiff = Game.hero.getEquipDiff(inventory.currentItem());
				} else {
					clearEquipStats();
				}

				if (Input.isKeyPressed(20480)) {
					clearEquipStats();
					if (inventory.currentItem() != null) {
						// When equipItem fails, the detail list stays open under a warning. On
						// success the labels are refreshed and the page returns to the slot list.
						if (Game.hero.equipItem(inventory.currentItem())) {
							refreshStatLabels();
							inventory.setMode(0, false);
							showingDetail = false;
						} else {
							showingWarning = true;
						}
					} else {
						// A row with no item, drawn as the return entry, closes the candidate list
						// without equipping.
						inventory.setMode(0, false);
						clearEquipStats();
						showingDetail = false;
					}
				}

				if (Input.isKeyPressed(8192)) {
					inventory.setMode(0, false);
					clearEquipStats();
					showingDetail = false;
				}
				break;

			} else {
				inventory.moveCursor();
				if (inventory.currentItem() != null) {
					equipStatDelta = Hero.copyStats(inventory.currentItem());
					equipStatDiff = Game.hero.getEquipDiff(inventory.currentItem());
				} else {
					clearEquipStats();
				}

				int target;
				if (Input.isKeyPressed(20480)) {
					target = 2;
					// Slot cursor to list mode: 0 gives 1, 1 gives 2, 2 gives 4 and 3 gives 3. Any
					// other cursor keeps the default 2.
					switch (inventory.getCursor()) {
					case 0:
						target = 1;
						break;
					case 1:
						target = 2;
						break;
					case 2:
						target = 4;
						break;
					case 3:
						target = 3;
						break;
					default:
						break;
					}

					inventory.setMode(target, true);
					showingDetail = true;
					break;
				} else if (Input.isKeyPressed(8192)) {
					popMenuMode();
					pushMode(11);
				}
			}
			return;
		case 6:
			// Mode 6 is the special tab. It has no item actions, only cursor movement and tab
			// switching.
			inventory.moveCursor();
			handleSubMenuInput();
			return;
		case 7:
			int nav;
			// The skill page only moves its cursor. Confirm does nothing and back returns to the
			// main menu.
			if ((nav = pollNavigation(skillPageCursor)) != -1) {
				if (nav == -2) {
					popMenuMode();
					pushMode(11);
					Input.reset();
				}
			}
			return;
		case 8:
			if (showingDetailPage) {
				if (Input.isKeyPressed(8192)) {
					showingDetailPage = false;
				}
				break;
			} else if ((nav = pollNavigation(questTab)) != -7 && nav != -6) {
				if (nav == -2) {
					popMenuMode();
					Game.changeScene((byte) 4);
					Input.reset();
					break;
				}
			} else {
				// Titles and bodies sit in pairs in questText: quest id 3 reads entries 6 and 7.
				// Status 99 gets the 未提交 suffix, 100 gets 已完成, and any other value gets 未完成.
				if (questTab[0] == 0) {
					int[] ids;
					listEntries = new String[(ids = Game.getActiveQuests()).length][2];
					for (int index = 0; index < ids.length; index++) {
						listEntries[index][0] = Game.questText[ids[index] << 1];
						if (Game.questStatus[ids[index]] == 99) {
							StringBuffer buffer = new StringBuffer();
							String[] entry = listEntries[index];
							entry[0] = buffer.append(entry[0]).append("(未提交)").toString();
						} else if (Game.questStatus[ids[index]] == 100) {
							StringBuffer buffer = new StringBuffer();
							String[] entry = listEntries[index];
							entry[0] = buffer.append(entry[0]).append("(已完成)").toString();
						} else {
							StringBuffer buffer = new StringBuffer();
							String[] entry = listEntries[index];
							entry[0] = buffer.append(entry[0]).append("(未完成)").toString();
						}

						listEntries[index][1] = Game.questText[(ids[index] << 1) + 1];
					}
				} else if (questTab[0] == 1) {
					int[] ids;
					listEntries = new String[(ids = Game.getDoneQuests()).length][2];
					for (int index = 0; index < ids.length; index++) {
						listEntries[index][0] = Game.questText[ids[index] << 1];
						StringBuffer buffer = new StringBuffer();
						String[] entry = listEntries[index];
						entry[0] = buffer.append(entry[0]).append("(已完成)").toString();
						listEntries[index][1] = Game.questText[(ids[index] << 1) + 1];
					}
				}

				pagerState[0] = 0;
				pagerState[1] = 0;
				// Rebuilding the list also resets the pager to the first row of the first page.
				initPager(pagerState, listEntries.length, 5, (byte) -1, (byte) 2, UiConstants.LINE_HEIGHT);
			}

			byte[] pager = pagerState;
			int action;
			// Key 2 first moves the row down to the last row of the page, then scrolls through [8]
			// with the row fixed, then turns the page. With 12 entries, entries 0 to 4 move the
			// row, 5 to 8 scroll, the next press opens page 1 at entry 9, and after entry 11 the
			// list wraps to 0.
			if (Input.isKeyPressed(2)) {
				if (pager[2] > 0) {
					byte[] pagerAlias = pager;
					if (pager[0] > pagerPageItems(pagerAlias) - 2) {
						if (pagerAlias[8] > pagerPageItems(pagerAlias) - 2) {
							pagerAlias[8] = (byte) 0;
							pagerAlias[1]++;
							if (pagerCursorIndex(pagerAlias) >= pagerItemCount(pagerAlias)) {
								pagerAlias[0] = (byte) 0;
								pagerAlias[8] = (byte) 0;
								pagerAlias[1] = (byte) 0;
							}
						} else {
							// A single-page list wraps to the top instead of scrolling once the
							// row reaches the last line.
							if (pagerAlias[2] != 1) {
								if (pagerCursorIndex(pagerAlias) < pagerItemCount(pagerAlias) - 1) {
									pagerAlias[8]++;
								} else {
									pagerAlias[0] = (byte) 0;
									pagerAlias[8] = (byte) 0;
									pagerAlias[1] = (byte) 0;
								}
							} else {
								pagerAlias[0] = (byte) 0;
								pagerAlias[8] = (byte) 0;
								pagerAlias[1] = (byte) 0;
							}
						}
					} else if (pagerCursorIndex(pagerAlias) >= pagerItemCount(pagerAlias) - 1) {
						pagerAlias[0] = (byte) 0;
						pagerAlias[8] = (byte) 0;
						pagerAlias[1] = (byte) 0;
					} else {
						pagerAlias[0]++;
					}
					action = -5;
				} else {
					action = -3;
				}
			} else if (Input.isKeyPressed(1)) {
				if (pager[2] > 0) {
					byte[] pagerAlias = pager;
					if (pager[0] <= 0) {
						if (pagerAlias[8] <= 0) {
							pagerAlias[1]--;
							if (pagerAlias[1] < 0) {
								// A single-page list wraps to its last row with no scroll.
								if (pagerAlias[2] == 1) {
									pagerAlias[1] = (byte) (pagerAlias[2] - 1);
									pagerAlias[0] = (byte) (pagerPageItems(pagerAlias) - 1);
									pagerAlias[8] = (byte) 0;
								} else {
									pagerAlias[1] = (byte) (pagerAlias[2] - 2);
									pagerAlias[0] = (byte) (pagerPageItems(pagerAlias) - 1);
									pagerAlias[8] = pagerAlias[4];
								}
							} else {
								// Stepping back to an earlier page opens it scrolled to its last
								// row while keeping the row at 0.
								pagerAlias[8] = (byte) (pagerPageItems(pagerAlias) - 1);
							}
						} else {
							pagerAlias[8]--;
						}
					} else {
						pagerAlias[0]--;
					}
					action = -4;
				} else {
					action = -3;
				}
			} else if (Input.isKeyPressed(20480)) {
				action = -1;
			} else if (Input.isKeyPressed(8192) || Input.isKeyPressed(32768)) {
				action = -2;
			} else {
				action = -3;
			}

			// Confirm opens the body of the highlighted quest. It is ignored when the list is
			// empty.
			if (action == -1 && pagerItemCount(pagerState) > 0) {
				detailIndex = pagerCursorIndex(pagerState);
				showingDetailPage = true;
			}
			return;
		case 9:
			// While the confirm animation or the slot-fill animation plays, input is ignored.
			// drawSkillUpgradePage clears these flags when the animations end.
			if (!skillApplied && !skillSlotSelected) {
				if (selectingSlot) {
					inventory.moveCursor();
					if (Input.isKeyPressed(20480)) {
						if (inventory.currentItem() != null) {
							// A code can fill a slot only while the player holds more of it than
							// are already slotted. If 2 are held and 2 slots already hold that
							// code, the count reaches 0 and the slot stays unchanged. The fill
							// animation still starts either way.
							int count = inventory.currentItem().getSubIndex();
							short code = inventory.currentItem().getCode();
							for (int pos = 0; pos < skillSlots.length; pos++) {
								if (skillSlots[pos] == code) {
									count--;
								}
							}

							if (count > 0) {
								// skillCursor[0] is 0 to 2 here, the slot that was selected when
								// the picker opened.
								skillSlots[skillCursor[0]] = code;
							}

							skillSlotSelected = true;
						}

						selectingSlot = false;
					}

					if (Input.isKeyPressed(8192)) {
						selectingSlot = false;
					}
					break;

				} else if (confirmUpgrade) {
					if (Input.isKeyPressed(20480)) {
						// The upgrade is confirmed even when upgradeSkill falls outside 0 to 9;
						// only the activation is skipped. The consume animation then runs in
						// drawSkillUpgradePage.
						if (upgradeSkill >= 0 && upgradeSkill < 10) {
							BattleStats.activate((byte) upgradeSkill);
						}

						skillApplied = true;
						confirmUpgrade = false;
					}

					if (Input.isKeyPressed(8192)) {
						confirmUpgrade = false;
					}
					break;

				} else {
					int slot = 0;
					boolean allFilled;
					// Scans for an empty slot. skillFull is true only when all three slots hold a
					// code.
					while (true) {
						if (slot >= skillSlots.length) {
							allFilled = true;
							break;
						}

						if (skillSlots[slot] == -1) {
							allFilled = false;
							break;
						}

						++slot;
					}

					skillFull = allFilled;

					int pos;
					if (skillFull) {
						upgradeSkill = 0;

						GameItem item;
						// upgradeSkill is the sum of the first ingredient value of the three slotted
						// items, minus 3. A sum of 6 whose first slot has ingredient 2 becomes 11
						// before the subtraction. For example, 1+2+3 gives 3, while 2+2+2 gives 8.
						// Every slot must hold a code present in scrollItems, keyed by its decimal
						// string.
						for (pos = 0; pos < skillSlots.length; pos++) {
							String key = String.valueOf(skillSlots[pos]);
							item = (GameItem) player.scrollItems.get(key);
							upgradeSkill += item.getIngredients()[0];
						}

						if (upgradeSkill == 6) {
							String key = String.valueOf(skillSlots[0]);
							item = (GameItem) player.scrollItems.get(key);
							if (item.getIngredients()[0] == 2) {
								upgradeSkill = 11;
							}
						}

						upgradeSkill -= 3;
					}

					// pos keeps the first poll's result. While a slot is still empty, a second
					// poll runs when the cursor lands on entry 3, which moves it on again when the
					// key still reads as pressed.
					pos = pollNavigation(skillCursor);
					if (!skillFull && skillCursor[0] == 3) {
						pollNavigation(skillCursor);
					}

					// Confirm on a slot opens the ingredient picker with list mode 7. Confirm on
					// entry 3 asks for confirmation of the upgrade.
					if (pos == -1) {
						switch (skillCursor[0]) {
						case 0:
						case 1:
						case 2:
							selectingSlot = true;
							inventory.setMode(7, true);
							return;
						case 3:
							confirmUpgrade = true;
							return;
						default:
							return;
						}
					} else if (pos == -2) {
						popMenuMode();
						pushMode(11);
						Input.reset();
					}
					return;
				}
			}
			break;
		case 10:
			// Mode 10 is the equipment tab of the bag, with the same layers as mode 4 plus an
			// unequip prompt. The prompt is checked first.
			if (showingUnequipPrompt) {
				if (Input.isKeyPressed(20480)) {
					Game.hero.unequipItem(inventory.currentItem());
					showingUnequipPrompt = false;
				}

				if (Input.isKeyPressed(8192)) {
					showingUnequipPrompt = false;
				}
				break;

			} else if (showingWarning) {
				if (Input.isKeyPressed(8192)) {
					showingWarning = false;
				}
				break;

			} else if (showingQuantity) {
				if (Input.isKeyPressed(4)) {
					if (quantity > 1) {
						--quantity;
					} else {
						quantity = 1;
					}
				} else if (Input.isKeyPressed(8)) {
					if (quantity < inventory.currentItem().getSubIndex()) {
						++quantity;
					} else {
						quantity = inventory.currentItem().getSubIndex();
					}
				} else {
					if (!Input.isKeyPressed(20480)) {
						if (Input.isKeyPressed(8192)) {
							showingQuantity = false;
						}
						break;
					}

					// Equipment is sold through removeItem, while consumables use
					// removePotionItem. Both pay quantity * cost / 2 gold.
					player.removeItem(inventory.currentItem(), quantity);
					player.addGold(quantity * inventory.currentItem().getCost() / 2);
					showingQuantity = false;
					inventory.refresh();
				}
				break;

			} else if (showingActionMenu) {
				if (Input.isKeyPressed(1) || Input.isKeyPressed(2)) {
					actionIndex = actionIndex == 0 ? 1 : 0;
				}

				if (Input.isKeyPressed(20480)) {
					switch (actionIndex) {
					case 0:
						showingActionMenu = false;
						// When equipping fails, the level warning appears. The list is refreshed
						// in both cases so the equipped suffix updates.
						if (!Game.hero.equipItem(inventory.currentItem())) {
							showingWarning = true;
						}

						inventory.refresh();
						break;
					case 1:
						showingActionMenu = false;
						showingQuantity = true;
						quantity = 1;
						break;
					default:
						break;
					}
				}

				if (Input.isKeyPressed(8192)) {
					showingActionMenu = false;
				}
				break;
			} else if (handleSubMenuInput()) {
				break;

			} else {
				inventory.moveCursor();
				GameItem current = inventory.currentItem();
				if (Input.isKeyPressed(20480) && inventory.getCount() > 0) {
					// Choosing an item that is already equipped asks to unequip it instead of
					// opening the action menu.
					if (Game.hero.isEquipped(current)) {
						showingUnequipPrompt = true;
					} else {
						showingActionMenu = true;
						actionIndex = 0;
					}
				}
			}
			return;
		case 11:
			nav = pollNavigation(mainMenuState);
			mainMenuIndex = mainMenuState[0];
			if (nav == -1) {
				// Main-menu entry to target: 0 gives status mode 3, 1 gives equipment mode 5, 2
				// gives bag mode 4, 3 gives skills mode 7, 4 gives skill upgrade mode 9, and 5
				// leaves for scene 7. Each target replaces the main menu rather than stacking on
				// it.
				switch (mainMenuIndex) {
				case 0:
					popMenuMode();
					pushMode(3);
					break;
				case 1:
					popMenuMode();
					pushMode(5);
					break;
				case 2:
					popMenuMode();
					pushMode(4);
					break;
				case 3:
					popMenuMode();
					pushMode(7);
					break;
				case 4:
					popMenuMode();
					pushMode(9);
					break;
				case 5:
					popMenuMode();
					Game.changeScene((byte) 7);
					break;
				default:
					break;
				}

				Input.reset();
				break;
			} else if (nav == -2) {
				popMenuMode();
				Game.changeScene((byte) 4);
				Input.reset();
			}
			return;
		case 12:
			if (showingNotEnough) {
				if (Input.isKeyPressed(8192)) {
					showingNotEnough = false;
				}
				break;

			} else if (showingBuyQuantity) {
				// Key 4 lowers and key 8 raises the purchase amount within 1 to 999.
				if (Input.isKeyPressed(4)) {
					if (buyQuantity > 1) {
						--buyQuantity;
					} else {
						buyQuantity = 1;
					}
				} else if (Input.isKeyPressed(8)) {
					if (buyQuantity < 999) {
						++buyQuantity;
					} else {
						buyQuantity = 999;
					}
				} else {
					if (!Input.isKeyPressed(20480)) {
						if (Input.isKeyPressed(8192)) {
							showingBuyQuantity = false;
						}
						break;
					}

					showingBuyQuantity = false;
					int total = buyQuantity * inventory.currentItem().getCost();
					// combat[11] is the gold shown on the shop page. Buying is refused in full when
					// the total is short, and no partial purchase happens.
					if (player.combat[11] < total) {
						showingNotEnough = true;
						break;
					}

					// shopKind 0 adds through addItem and 1 through addPotion, the same choice
					// pushMode uses to pick list mode 9 or 10.
					switch (shopKind) {
					case 0:
						// One call per unit, so buying 5 makes 5 addItem or addPotion calls.
						for (int index = 0; index < buyQuantity; index++) {
							player.addItem(inventory.currentItem());
						}
						break;
					case 1:
						for (int index = 0; index < buyQuantity; index++) {
							player.addPotion(inventory.currentItem());
						}
						break;
					default:
						break;
					}

					// Purchases pass a negative amount to addGold and sales a positive one.
					player.addGold(-total);
				}
				break;

			} else {
				// The shop list moves its cursor and opens the quantity popup on confirm. Back
				// leaves for Game.previousScene.
				inventory.moveCursor();
				if (Input.isKeyPressed(20480)) {
					showingBuyQuantity = true;
				}

				if (Input.isKeyPressed(8192)) {
					popMenuMode();
					Game.changeScene(Game.previousScene);
					Input.reset();
				}
			}
			return;
		case 13:
			// The popup flag stays set until the dialog reports a button (selectedButton > 0).
			// showDialog resets it to 0 when the popup opens.
			if (showingNoSaveDialog) {
				if (selectedButton > 0) {
					showingNoSaveDialog = false;
				}
				return;

			} else if (showingReadError) {
				if (selectedButton > 0) {
					showingReadError = false;
				}
				return;

			} else {
				if (Input.isKeyPressed(20480)) {
					// Loading reads game slot saveSlot + 1. When the read fails, the error popup
					// opens and the menu stays. When the slot is empty, the no-save popup opens
					// instead.
					if (Game.slotUsed[saveSlot]) {
						if (!Game.readSlot("wunv_Name", saveSlot + 1)) {
							showingReadError = true;
							showDialog("存档读取错误！", "确认", null, 0);
						} else {
							popMenuMode();
							Game.loadGame();
						}
					} else {
						showingNoSaveDialog = true;
						showDialog("没有有效的存档！", "确认", null, 0);
					}

					Input.reset();
					break;
				}

				// Back from the load page pops the mode and goes to scene 2.
				if (Input.isKeyPressed(8192)) {
					popMenuMode();
					Game.changeScene((byte) 2);
					Input.reset();
					break;

				} else {
					// Key 2 selects the second row and key 1 the first. Each also resets
					// GameUtils.scrollDelay and scrollY, which the selected name's animateScroll
					// call uses.
					if (Input.isKeyPressed(2)) {
						saveSlot = 1;
						Input.reset();
						GameUtils.scrollDelay = 0;
						GameUtils.scrollY = 0;
						return;
					}

					if (Input.isKeyPressed(1)) {
						GameUtils.scrollDelay = 0;
						GameUtils.scrollY = 0;
						saveSlot = 0;
						Input.reset();
					}
				}
			}
			break;
		case 23:
			return;
		case 111:
			if (showingSaveSuccess) {
				if (selectedButton > 0) {
					showingSaveSuccess = false;
				}

			} else if (showingBusyDialog) {
				if (selectedButton > 0) {
					showingBusyDialog = false;
				}

			} else if (showingOverwriteDialog) {
				// Either button 1 (left soft key) or button 3 (confirm key) accepts the overwrite,
				// while 2 cancels. The result dialog then replaces the overwrite flag with the
				// success or error flag.
				if (selectedButton == 1 || selectedButton == 3) {
					if (Game.writeSlot("wunv_Name", saveSlot + 1)) {
						showingOverwriteDialog = false;
						showingSaveSuccess = true;
						showDialog("保存成功！", "确定", null, 0);
						selectSaveSlot(saveSlot + 1);
					} else {
						showingOverwriteDialog = false;
						showingSaveError = true;
						showDialog("保存时出现错误！", "确认", null, 0);
						selectSaveSlot(saveSlot + 1);
					}
				} else if (selectedButton == 2) {
					showingOverwriteDialog = false;
				}

			} else if (showingSaveError) {
				if (selectedButton > 0) {
					showingSaveError = false;
				}

			} else {
				if (Input.isKeyPressed(2)) {
					GameUtils.scrollDelay = 0;
					GameUtils.scrollY = 0;
					saveSlot = 1;
					Input.reset();
				}

				if (Input.isKeyPressed(1)) {
					GameUtils.scrollDelay = 0;
					GameUtils.scrollY = 0;
					saveSlot = 0;
					Input.reset();
				}

				if (Input.isKeyPressed(20480)) {
					// A nonzero Game.flags[60] blocks saving and opens the busy notice. Otherwise
					// an empty slot is written at once, and a used slot first asks whether to
					// overwrite.
					if (Game.flags[60] == 0) {
						if (Game.slotUsed[saveSlot]) {
							showingOverwriteDialog = true;
							showDialog("是否覆盖存档？", "覆盖", "取消", 0);
						} else if (Game.writeSlot("wunv_Name", saveSlot + 1)) {
							selectSaveSlot(saveSlot + 1);
							showingSaveSuccess = true;
							showDialog("保存成功！", "确定", null, 0);
						} else {
							showingSaveError = true;
							showDialog("保存时出现错误！", "确认", null, 0);
						}
					} else {
						showingBusyDialog = true;
						showDialog("当前无法保存记录！", "确认", null, 0);
					}

					Input.reset();
					break;

				} else if (Input.isKeyPressed(8192) || Input.isKeyPressed(32768)) {
					popMenuMode();
					Game.changeScene(Game.previousScene);
				}
			}
			return;
		default:
			return;
		}

		return;
	}

	/**
	 * Draws each stacked mode from the bottom up, so a lower mode still on the stack is painted
	 * under the top one. Modes 4, 10, 11 and 14 are drawn inline, and the others through their
	 * draw methods.
	 */
	public static void paintCurrentMode(Graphics graphics) {
		for (int index = 0; index <= stackTop; index++) {
			Graphics canvas = graphics;
			switch (modeStack[index]) {
			case 3:
				drawStatusPage(canvas);
				break;
			case 4:
				Graphics panel = canvas;
				Game.drawBackdrop(canvas);
				UiForm.drawCell(panel, 0, 1, -1);
				if (inventory.getCount() > 0) {
					for (int row = 0; row < inventory.getPageSize(); row++) {
						// Each visible row shows the item name in cell row + 2 and its state[2]
						// count in cell row + 5. The highlighted row uses the highlight color and
						// aligned label style.
						if (row == inventory.getCursor()) {
							UiForm.drawLabelAligned(panel, inventory.getItem(inventory.getScrollTop() + row).getName(), 0, row + 2, 15335567, -1, 1);
							UiForm.drawCellWithText(panel, 0, row + 5, -1, -1, 15335567, String.valueOf(inventory.getItem(inventory.getScrollTop() + row).state[2]), -1);
						} else {
							UiForm.drawLabelAligned(panel, inventory.getItem(inventory.getScrollTop() + row).getName(), 0, row + 2, 4725504, -1, 0);
							UiForm.drawCellWithText(panel, 0, row + 5, -1, -1, 4725504, String.valueOf(inventory.getItem(inventory.getScrollTop() + row).state[2]), -1);
						}
					}

					UiForm.drawLabelAligned(panel, inventory.currentItem().getDescription(), 0, 8, 6961408, 16777215, 0);
				}

				if (showingActionMenu) {
					for (int row = 0; row <= 5; row++) {
						// The action menu draws cells 0 to 5 of form 8 but skips cell 3 when row 0
						// is chosen and cell 2 when row 1 is chosen, so the skipped cell marks the
						// unchosen entry.
						if ((actionIndex != 0 || row != 3) && (actionIndex != 1 || row != 2)) {
							UiForm.drawCell(panel, 8, row, -1);
						}
					}
				}

				if (showingQuantity) {
					for (int row = 0; row <= 6; row++) {
						if (row == 6) {
							UiForm.drawCellWithText(panel, 9, 6, -1, -1, 0, String.valueOf(quantity), -1);
						} else {
							UiForm.drawCell(panel, 9, row, -1);
						}
					}

					textRect = UiForm.getBoundsAt((short) 9, (short) 7);
					// The shown sale price halves the cost before multiplying: cost 25 and
					// quantity 3 shows 12 * 3 = 36.
					UiForm.drawNumber(panel, String.valueOf((inventory.currentItem().getCost() >> 1) * quantity), textRect, 1);
				}

				if (showingCannotUse) {
					GameUtils.drawDialog(panel, cannotUseText, null, "返回", 0, 16777215);
				}
				break;
			case 5:
				drawEquipPage(canvas);
				break;
			case 6:
				drawBagPage(canvas);
				break;
			case 7:
				drawSkillPage(canvas);
				break;
			case 8:
				drawListPage(canvas);
				break;
			case 9:
				drawSkillUpgradePage(canvas);
				break;
			case 10:
				panel = canvas;
				Game.drawBackdrop(canvas);
				UiForm.drawCell(panel, 1, 1, -1);
				if (inventory.getCount() > 0) {
					for (int row = 0; row < inventory.getPageSize(); row++) {
						String label = inventory.getItem(inventory.getScrollTop() + row).getName();
						// Equipped items get the 已装备 suffix in this list.
						if (Game.hero.isEquipped(inventory.getItem(inventory.getScrollTop() + row))) {
							label = new StringBuffer().append(label).append("（已装备）").toString();
						}

						if (row == inventory.getCursor()) {
							UiForm.drawLabelAligned(panel, label, 1, row + 2, 15335567, -1, 1);
							UiForm.drawCellWithText(panel, 1, row + 5, -1, -1, 15335567, String.valueOf(inventory.getItem(inventory.getScrollTop() + row).state[2]), -1);
						} else {
							UiForm.drawLabelAligned(panel, label, 1, row + 2, 4725504, -1, 0);
							UiForm.drawCellWithText(panel, 1, row + 5, -1, -1, 4725504, String.valueOf(inventory.getItem(inventory.getScrollTop() + row).state[2]), -1);
						}
					}

					UiForm.drawLabelAligned(panel, inventory.currentItem().getDescription(), 1, 8, 6961408, 16777215, 0);
				}

				if (showingUnequipPrompt) {
					GameUtils.drawDialog(panel, unequipPrompt, "是", "否", 0, 16777215);
				}

				if (showingWarning) {
					GameUtils.drawDialog(panel, "等级不够,无法装备", null, "返回", 0, 16777215);
				}

				if (showingActionMenu) {
					for (int row = 0; row <= 5; row++) {
						if ((actionIndex != 0 || row != 3) && (actionIndex != 1 || row != 2)) {
							UiForm.drawCell(panel, 8, row, -1);
						}
					}
				}

				if (showingQuantity) {
					for (int row = 0; row <= 6; row++) {
						if (row == 6) {
							UiForm.drawCellWithText(panel, 9, 6, -1, -1, 0, String.valueOf(quantity), -1);
						} else {
							UiForm.drawCell(panel, 9, row, -1);
						}
					}

					textRect = UiForm.getBoundsAt((short) 9, (short) 7);
					UiForm.drawNumber(panel, String.valueOf((inventory.currentItem().getCost() >> 1) * quantity), textRect, 1);
				}
				break;
			case 11:
				panel = canvas;
				Game.drawBackdrop(canvas);
				// Cell 15/1 is drawn with frame mainMenuIndex, and cell 4 + index marks the chosen
				// entry.
				UiForm.drawCell(panel, 15, 1, mainMenuIndex);
				UiForm.drawCell(panel, 15, 4 + mainMenuIndex, -1);
				break;
			case 12:
				drawShopPage(canvas);
				break;
			case 13:
				drawSaveLoadPage(canvas);
				break;
			case 14:
				panel = canvas;
				Game.drawBackdrop(canvas);
				UiForm.drawCell(panel, 11, 1, -1);
				UiForm.drawCell(panel, 11, 2 + Game.menuOffset, -1);
				break;
			case 111:
				drawArchivePage(canvas);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * When the mode is already on the stack, the stack is cut back to it and nothing is pushed.
	 * For example, stack [11, 4] with pushMode(11) leaves [11] and previousMode -1. Otherwise the
	 * mode is pushed. In both cases the entry setup for the new currentMode runs.
	 */
	public static void pushMode(int newMode) {
		int found = 0;
		int idx = 0;
		while (idx <= stackTop) {
			if (modeStack[idx] != newMode) {
				idx++;
			} else {
				found = 1;
				stackTop = idx;
				currentMode = modeStack[stackTop];
				if (stackTop > 0) {
					previousMode = modeStack[stackTop - 1];
				} else {
					previousMode = -1;
				}
				break;
			}
		}

		if (found == 0) {
			previousMode = currentMode;
			currentMode = newMode;
			stackTop++;
			modeStack[stackTop] = currentMode;
		}

		switch (currentMode) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			return;
		case 3:
			reloadStatus();
			return;
		case 4:
			// Mode 4 is tab 0, so the tab cursor starts there too.
			categoryTab[0] = lastCategory = 0;
			showingActionMenu = false;
			showingQuantity = false;
			// Each list page picks its own ItemMenu mode: 4 uses 5, 5 uses 0, 6 uses 8 and 10 uses
			// 6.
			inventory.setMode(5, true);
			return;
		case 5:
			clearEquipStats();
			showingWarning = false;
			showingDetail = false;
			reloadStatus();
			inventory.setMode(0, true);
			return;
		case 6:
			inventory.setMode(8, true);
			return;
		case 7:
			player = Game.hero;
			initSelector(skillPageCursor, 10, 0);
			return;
		case 8:
			initSelector(questTab, 2, 0);
			int[] ids;
			// Same list build as a tab change in updateMenu, always starting on the active-quest
			// tab with the detail page closed.
			listEntries = new String[(ids = Game.getActiveQuests()).length][2];
			for (int row = 0; row < ids.length; row++) {
				listEntries[row][0] = Game.questText[ids[row] << 1];
				if (Game.questStatus[ids[row]] == 99) {
					StringBuffer buffer = new StringBuffer();
					String[] entry = listEntries[row];
					entry[0] = buffer.append(entry[0]).append("(未提交)").toString();
				} else if (Game.questStatus[ids[row]] == 100) {
					StringBuffer buffer = new StringBuffer();
					String[] entry = listEntries[row];
					entry[0] = buffer.append(entry[0]).append("(已完成)").toString();
				} else {
					StringBuffer buffer = new StringBuffer();
					String[] entry = listEntries[row];
					entry[0] = buffer.append(entry[0]).append("(未完成)").toString();
				}

				listEntries[row][1] = Game.questText[(ids[row] << 1) + 1];
			}

			initPager(pagerState, listEntries.length, 5, (byte) -1, (byte) 2, UiConstants.LINE_HEIGHT);
			showingDetailPage = false;
			return;
		case 9:
			// A skill-upgrade visit always starts with empty slots, the cursor on slot 0 and every
			// popup and animation flag cleared.
			initSelector(skillCursor, 4, 1);
			selectingSlot = false;
			confirmUpgrade = false;
			skillFull = false;
			skillApplied = false;
			skillSlotSelected = false;
			for (int slot = 0; slot < skillSlots.length; slot++) {
				skillSlots[slot] = -1;
			}
			return;
		case 10:
			showingUnequipPrompt = false;
			showingWarning = false;
			showingActionMenu = false;
			showingQuantity = false;
			inventory.setMode(6, true);
			return;
		case 11:
			player = Game.hero;
			return;
		case 12:
			switch (shopKind) {
			case 0:
				inventory.setMode(9, true);
				return;
			case 1:
				inventory.setMode(10, true);
			default:
				return;
			}
		case 13:
			showingNoSaveDialog = false;
			showingReadError = false;
			saveSlot = 0;
			// Slot names are read after Game.prepareSlots on each visit, and the first row is
			// selected.
			Game.prepareSlots();
			saveSlotNames = Game.getSlotNames();
			return;
		case 23:
			initSelector(menuCursorS, 10, 1);
			return;
		case 111:
			saveSlot = 0;
			showingOverwriteDialog = false;
			showingSaveError = false;
			showingBusyDialog = false;
			showingSaveSuccess = false;
			// Refreshes both game slots so the names are current before the first draw.
			selectSaveSlot(1);
			selectSaveSlot(2);
			return;
		default:
			return;
		}
	}

	/**
	 * Drops the top mode and exposes the one below. When the stack empties, currentMode becomes -1
	 * and previousMode keeps its old value, and further pops leave stackTop at -1.
	 */
	public static void popMenuMode() {
		if (--stackTop >= 0) {
			currentMode = modeStack[stackTop];
			if (stackTop > 0) {
				previousMode = modeStack[stackTop - 1];
				return;
			}

			previousMode = -1;
			return;
		}

		currentMode = -1;
		if (stackTop < -1) {
			stackTop = -1;
		}
	}

	/**
	 * The animation is chosen by attrs[6]. advanceCursor writes the frame into bounds[0], and the
	 * sprite is drawn centered horizontally in rect, 8 pixels above its bottom.
	 */
	private static void drawPlayerSprite(Graphics graphics, short[] rect) {
		short animId = player.attrs[6];
		short[] parts = player.drawOffset;
		Animation anim;
		(anim = Game.anims[animId]).advanceCursor((short) 2, bounds);
		anim.drawSelected(graphics, 2, bounds[0], rect[0] + (rect[2] >> 1), rect[1] + rect[3] - 8, false, parts);
	}

	private static void fillRect(Graphics graphics, short[] rect, int color) {
		fillRectColor(graphics, rect[0], rect[1], rect[2], rect[3], color);
	}

	/**
	 * Fills width + 1 by height + 1 pixels, the same area that Graphics.drawRect outlines for the
	 * same arguments. The caller's color is restored afterwards.
	 */
	public static final void fillRectColor(Graphics graphics, int x, int y, int width, int height, int fillColor) {
		int color = graphics.getColor();
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, width + 1, height + 1);
		graphics.setColor(color);
	}

	public static final void drawRectColor(Graphics graphics, int x, int y, int width, int height, int borderColor) {
		int color = graphics.getColor();
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, width, height);
		graphics.setColor(color);
	}

	/**
	 * Draws form 16 with the hero sprite. Cells 3 to 11 map to fixed statLabels entries, and cell
	 * 12 shows statLabels[5], the combat[11] value.
	 */
	private static final void drawStatusPage(Graphics graphics) {
		Game.drawBackdrop(graphics);
		UiForm.drawCell(graphics, 16, 1, -1);
		drawPlayerSprite(graphics, UiForm.getBoundsAt((short) 16, (short) 2));

		for (int index = 3; index <= 11; index++) {
			textRect = UiForm.getBounds(16, index);
			String label = null;
			switch (index) {
			case 3:
				label = statLabels[6];
				break;
			case 4:
				label = statLabels[8];
				break;
			case 5:
				label = statLabels[9];
				break;
			case 6:
				label = statLabels[0];
				break;
			case 7:
				label = statLabels[1];
				break;
			case 8:
				label = statLabels[4];
				break;
			case 9:
				label = statLabels[7];
				break;
			case 10:
				label = statLabels[3];
				break;
			case 11:
				label = statLabels[12];
			}

			UiForm.drawNumber(graphics, label, textRect, 1);
		}

		textRect = UiForm.getBoundsAt((short) 16, (short) 12);
		UiForm.drawNumber(graphics, statLabels[5], textRect, 1);
	}

	/**
	 * Zeroes all 12 entries of whichever arrays equipStatDelta and equipStatDiff currently hold.
	 */
	private static void clearEquipStats() {
		for (int index = 0; index < equipStatDelta.length; index++) {
			equipStatDelta[index] = 0;
			equipStatDiff[index] = 0;
		}
	}

	private static void reloadStatus() {
		player = Game.hero;
		refreshStatLabels();
	}

	private static final void drawEquipPage(Graphics graphics) {
		Game.drawBackdrop(graphics);
		UiForm.drawCell(graphics, 17, 1, -1);
		drawPlayerSprite(graphics, UiForm.getBoundsAt((short) 17, (short) 13));
		textRect = UiForm.getBoundsAt((short) 17, (short) 14);
		UiForm.drawNumber(graphics, statLabels[6], textRect, 1);
		textRect = UiForm.getBoundsAt((short) 17, (short) 8);
		UiForm.drawNumber(graphics, statLabels[5], textRect, 1);

		// Rows 2 to 7 of form 17 show stat indexes 2, 4, 5, 6, 9 and 0.
		for (int index = 2; index <= 7; index++) {
			textRect = UiForm.getBounds(17, index);
			String label = null;
			int statIndex = -1;
			switch (index) {
			case 2:
				label = "";
				statIndex = 2;
				break;
			case 3:
				label = "";
				statIndex = 4;
				break;
			case 4:
				label = "";
				statIndex = 5;
				break;
			case 5:
				label = "";
				statIndex = 6;
				break;
			case 6:
				label = "";
				statIndex = 9;
				break;
			case 7:
				label = "";
				statIndex = 0;
			}

			if (statIndex != -1) {
				String valueText;
				// Positive changes get an explicit "+" and a zero change shows "+0". The sign of
				// equipStatDiff chooses the text style: above 0 uses 3, below 0 uses 1, and zero uses 2.
				if (equipStatDelta[statIndex] > 0) {
					valueText = new StringBuffer().append(label).append("+").append(equipStatDelta[statIndex]).toString();
				} else if (equipStatDelta[statIndex] < 0) {
					valueText = new StringBuffer().append(label).append(equipStatDelta[statIndex]).toString();
				} else {
					valueText = "+0";
				}

				if (equipStatDiff[statIndex] > 0) {
					UiForm.drawNumber(graphics, valueText, textRect, 3);
				} else if (equipStatDiff[statIndex] < 0) {
					UiForm.drawNumber(graphics, valueText, textRect, 1);
				} else {
					UiForm.drawNumber(graphics, valueText, textRect, 2);
				}
			}
		}

		if (showingDetail) {
			UiForm.drawCell(graphics, 13, 1, -1);
			GameItem item = null;
			for (int index = 0; index < inventory.getPageSize(); index++) {
				item = inventory.getItem(index + inventory.getScrollTop());
				String label = "返回";
				if (item != null) {
					label = item.getName();
					// Only the first entry of the first page is marked as equipped, so the
					// candidate list is expected to start with the item currently worn.
					if (index == 0 && inventory.getScrollTop() == 0) {
						label = new StringBuffer().append(label).append("(已装备)").toString();
					}
				}

				if (index == inventory.getCursor()) {
					UiForm.drawCellWithText(graphics, 13, index + 2, -1, -1, 15335567, label, -1);
				} else {
					UiForm.drawCellWithText(graphics, 13, index + 2, -1, -1, 4725504, label, -1);
				}
			}

			item = inventory.currentItem();
			if (item != null) {
				UiForm.drawLabelAligned(graphics, item.getDescription(), 13, 6, 6961408, 16777215, 0);
			}
		}

		// Under the warning and under the candidate list, the slot list on rows 9 and up is not
		// drawn. An empty slot shows 未装备.
		if (showingWarning) {
			GameUtils.drawDialog(graphics, "等级不够,无法装备", null, "返回", 0, 16777215);
		} else {
			if (showingDetail) {
				return;
			}

			for (int index = 0; index < inventory.getPageSize(); index++) {
				GameItem item = inventory.getItem(index + inventory.getScrollTop());
				String label = "未装备";
				if (item != null) {
					label = item.getName();
				}

				if (index == inventory.getCursor()) {
					UiForm.drawLabelAligned(graphics, label, 17, index + 9, 15335567, -1, 1);
					if (item != null) {
						UiForm.drawLabelAligned(graphics, item.getDescription(), 17, 15, 6961408, 16777215, 0);
					}
				} else {
					UiForm.drawLabelAligned(graphics, label, 17, index + 9, 4725504, -1, 0);
				}
			}
		}
	}

	private static void drawBagPage(Graphics graphics) {
		Game.drawBackdrop(graphics);
		UiForm.drawCell(graphics, 2, 1, -1);
		if (inventory.getCount() > 0) {
			for (int index = 0; index < inventory.getPageSize(); index++) {
				GameItem item;
				String label;
				// A null entry is shown with the placeholder name.
				if ((item = inventory.getItem(inventory.getScrollTop() + index)) == null) {
					label = "？？？？？";
				} else {
					label = item.getName();
				}

				if (index == inventory.getCursor()) {
					UiForm.drawCellWithText(graphics, 2, index + 2, -1, -1, 15335567, label, -1);
					UiForm.drawCellWithText(graphics, 2, index + 5, -1, -1, 15335567, String.valueOf(inventory.getItem(inventory.getScrollTop() + index).state[2]), -1);
				} else {
					UiForm.drawCellWithText(graphics, 2, index + 2, -1, -1, 4725504, label, -1);
					UiForm.drawCellWithText(graphics, 2, index + 5, -1, -1, 4725504, String.valueOf(inventory.getItem(inventory.getScrollTop() + index).state[2]), -1);
				}
			}

			if (inventory.currentItem() != null) {
				UiForm.drawLabelAligned(graphics, inventory.currentItem().getDescription(), 2, 8, 6961408, 16777215, 0);
			}
		}
	}

	private static void drawSkillPage(Graphics graphics) {
		Game.drawBackdrop(graphics);
		UiForm.drawCell(graphics, 19, 1, -1);

		for (int index = 2; index < 12; index++) {
			if (skillPageCursor[0] == index - 2) {
				UiForm.drawCell(graphics, 19, index, -1);
			}

			// Icon i uses animation 1500 + i when BattleStats reports it active and 1510 + i
			// otherwise. Only the selected icon gets the highlight cell.
			if (BattleStats.isActive(index - 2)) {
				UiForm.drawAnimationAt(graphics, index + 1500 - 2, UiForm.getBounds(19, index));
			} else {
				UiForm.drawAnimationAt(graphics, index + 1510 - 2, UiForm.getBounds(19, index));
			}
		}

		UiForm.drawLabelAligned(graphics, BattleStats.getLabel(skillPageCursor[0]), 19, 13, 6961408, 16777215, 0);
	}

	/**
	 * Drawing also advances state. When the confirm and slot-fill animations finish here, flags
	 * are cleared and the cursor or mode changes, so this must run each frame for mode 9 to
	 * progress.
	 */
	private static final void drawSkillUpgradePage(Graphics graphics) {
		Game.drawBackdrop(graphics);
		UiForm.drawCell(graphics, 18, 1, -1);
		if (skillFull) {
			UiForm.drawAnimationAt(graphics, 1510 + upgradeSkill, UiForm.getBoundsAt((short) 18, (short) 9));
		}

		if (skillCursor[0] != 3) {
			UiForm.drawCell(graphics, 18, 2 + skillCursor[0], -1);
		} else {
			UiForm.drawAnimationAt(graphics, 1500 + upgradeSkill, UiForm.getBoundsAt((short) 18, (short) 9));
		}

		if (skillApplied) {
			UiForm.drawCell(graphics, 18, 5, -1);
			// Once the confirm animation in cell 18/5 reports empty, the slotted items are used
			// up through removePotion. The slots are cleared and the skill page opens with
			// its cursor on the new skill.
			if (UiForm.isEmpty(18, 5)) {
				for (int index = 0; index < skillSlots.length; index++) {
					player.removePotion(skillSlots[index], 1);
					skillSlots[index] = -1;
				}

				skillFull = false;
				skillCursor[0] = 0;
				lastCategory = 0;
				skillApplied = false;
				popMenuMode();
				pushMode(7);
				skillPageCursor[0] = (byte) upgradeSkill;
				return;
			}
		}

		for (int index = 0; index < skillSlots.length; index++) {
			if (skillSlots[index] != -1) {
				// A slot's frame is hidden while its fill animation plays and after the upgrade is
				// confirmed.
				if (!skillApplied && (!skillSlotSelected || index != skillCursor[0])) {
					UiForm.drawCell(graphics, 18, index + 10, -1);
				}

				String label = String.valueOf(skillSlots[index]);
				GameItem item = (GameItem) player.scrollItems.get(label);
				if (index == skillCursor[0]) {
					UiForm.drawLabel(graphics, item.getName(), 18, index + 6, Graphics.HCENTER | Graphics.TOP, 15335567, -1, 0);
				} else {
					UiForm.drawLabel(graphics, item.getName(), 18, index + 6, Graphics.HCENTER | Graphics.TOP, 4725504, -1, 0);
				}
			}
		}

		if (skillCursor[0] != 3) {
			UiForm.drawCell(graphics, 18, 16 + skillCursor[0], -1);
		}

		if (skillSlotSelected) {
			UiForm.drawCell(graphics, 18, 13 + skillCursor[0], -1);
			// When the fill animation ends, the cursor moves to the first empty slot. When every
			// slot is full, it moves to 3, the upgrade button.
			if (UiForm.isEmpty(18, 13 + skillCursor[0])) {
				skillSlotSelected = false;

				for (int index = 0; index < skillSlots.length; index++) {
					if (skillSlots[index] == -1) {
						skillCursor[0] = (byte) index;
						return;
					}
				}

				skillCursor[0] = (byte) skillSlots.length;
			}
		}

		// The confirmation dialog is drawn over the page and ends the draw for this frame.
		if (confirmUpgrade) {
			GameUtils.drawDialog(graphics, "确定升级技能吗？", "确定", "返回", 0, 16777215);
			return;
		} else if (selectingSlot) {
			UiForm.drawCell(graphics, 20, 1, -1);
			GameItem item = null;
			for (int index = 0; index < inventory.getPageSize(); index++) {
				item = inventory.getItem(index + inventory.getScrollTop());
				String label = "返回";
				if (item != null) {
					label = item.getName();
				}

				if (index == inventory.getCursor()) {
					// Picker rows show the item name in cell row + 2 and its getSubIndex count in
					// cell row + 6.
					UiForm.drawCellWithText(graphics, 20, index + 2, -1, -1, 15335567, label, -1);
					UiForm.drawCellWithText(graphics, 20, index + 6, -1, -1, 15335567, String.valueOf(item.getSubIndex()), -1);
				} else {
					UiForm.drawCellWithText(graphics, 20, index + 2, -1, -1, 4725504, label, -1);
					UiForm.drawCellWithText(graphics, 20, index + 6, -1, -1, 4725504, String.valueOf(item.getSubIndex()), -1);
				}
			}

			item = inventory.currentItem();
			if (item != null) {
				UiForm.drawLabelAligned(graphics, item.getDescription(), 20, 10, 6961408, 16777215, 0);
				return;
			}
		}
	}

	private static final void drawListPage(Graphics graphics) {
		Game.drawBackdrop(graphics);
		UiForm.drawCell(graphics, 14, 1, questTab[0]);
		// The detail view shows the body text of listEntries[detailIndex] instead of the list.
		if (showingDetailPage) {
			UiForm.drawCell(graphics, 14, 17, -1);
			UiForm.drawLabelAligned(graphics, listEntries[detailIndex][1], 14, 18, 6961408, 16777215, 0);
			UiForm.drawCellWithText(graphics, 14, 5, -1, -1, 4725504, "返回", -1);
			return;
		} else {
			for (int index = 0; index < pagerPageItems(pagerState); index++) {
				// The row whose absolute index equals the cursor gets the highlight cell and the
				// aligned label style.
				if (pagerScrollIndex(pagerState) + index == pagerCursorIndex(pagerState)) {
					UiForm.drawCell(graphics, 14, index + 6, -1);
					UiForm.drawLabelAligned(graphics, listEntries[pagerScrollIndex(pagerState) + index][0], 14, index + 11, 15335567, -1, 1);
				} else {
					UiForm.drawCellWithText(graphics, 14, index + 11, -1, -1, 4725504, listEntries[pagerScrollIndex(pagerState) + index][0], -1);
				}
			}

			UiForm.drawCellWithText(graphics, 14, 4, -1, -1, 4725504, "查看", -1);
			UiForm.drawCellWithText(graphics, 14, 5, -1, -1, 4725504, "返回", -1);
		}
	}

	public static void setShopIndex(byte index) {
		shopIndex = index;
	}

	public static byte getShopIndex() {
		return shopIndex;
	}

	public static void setShopKind(byte saveModeValue) {
		shopKind = saveModeValue;
	}

	private static void drawShopPage(Graphics graphics) {
		Game.drawBackdrop(graphics);
		UiForm.drawCell(graphics, 3, 1, -1);
		if (inventory.getCount() > 0) {
			for (int index = 0; index < inventory.getPageSize(); index++) {
				if (index == inventory.getCursor()) {
					UiForm.drawCellWithText(graphics, 3, index + 2, -1, -1, 15335567, inventory.getItem(inventory.getScrollTop() + index).getName(), -1);
					UiForm.drawCellWithText(graphics, 3, index + 5, -1, -1, 15335567, String.valueOf(inventory.getItem(inventory.getScrollTop() + index).getCost()), -1);
				} else {
					UiForm.drawCellWithText(graphics, 3, index + 2, -1, -1, 4725504, inventory.getItem(inventory.getScrollTop() + index).getName(), -1);
					UiForm.drawCellWithText(graphics, 3, index + 5, -1, -1, 4725504, String.valueOf(inventory.getItem(inventory.getScrollTop() + index).getCost()), -1);
				}
			}

			UiForm.drawLabelAligned(graphics, inventory.currentItem().getDescription(), 3, 8, 6961408, 16777215, 0);
		}

		textRect = UiForm.getBoundsAt((short) 3, (short) 10);
		UiForm.drawNumber(graphics, String.valueOf(player.combat[11]), textRect, 1);
		if (showingBuyQuantity) {
			for (int index = 0; index <= 6; index++) {
				if (index == 6) {
					UiForm.drawCellWithText(graphics, 9, 6, -1, -1, 0, String.valueOf(buyQuantity), -1);
				} else {
					UiForm.drawCell(graphics, 9, index, -1);
				}
			}

			textRect = UiForm.getBoundsAt((short) 9, (short) 7);
			// Shop prices are shown at full cost times amount, while sale prices show half the
			// cost.
			UiForm.drawNumber(graphics, String.valueOf(inventory.currentItem().getCost() * buyQuantity), textRect, 1);
		}

		if (showingNotEnough) {
			GameUtils.drawDialog(graphics, notEnoughText, null, "返回", 0, 16777215);
		}
	}

	private static void drawSaveLoadPage(Graphics graphics) {
		Graphics canvas = graphics;
		// In scene 13 the page sits on a solid black screen with the clip reset to the full
		// 320x240. Elsewhere it is drawn over the game backdrop.
		if (Game.sceneId != 13) {
			Game.drawBackdrop(canvas);
		} else {
			canvas.setColor(0);
			canvas.setClip(0, 0, 320, 240);
			canvas.fillRect(0, 0, 320, 240);
		}

		canvas.setColor(592136);
		canvas.fillRect(74, 18, 172, 204);
		UiForm.drawCell(graphics, 6, 1, -1);
		UiForm.drawCell(graphics, 6, 7, -1);
		UiForm.drawCell(graphics, 6, 8, -1);
		textRect = UiForm.getBoundsAt((short) 6, (short) 2);
		// The title is centered in cell 6/2: x adds half of the free width, and y adds half the
		// spare height over one text line.
		GameUtils.drawOutlinedString(graphics, "读取记录", textRect[0] + (textRect[2] - graphics.getFont().stringWidth("读取记录") >> 1), textRect[1] + (textRect[3] - UiConstants.LINE_HEIGHT) / 2, Graphics.TOP | Graphics.LEFT,
				16777215, 0);

		for (int index = 0; index <= 1; index++) {
			textRect = UiForm.getBoundsAt((short) 6, (short) (index + 3));
			if (index == saveSlot) {
				fillRect(canvas, textRect, 1341075);
			}

			drawRectFrame(canvas, textRect);
			textRect = UiForm.getBoundsAt((short) 6, (short) (index + 5));
			graphics.setColor(16777215);
			if (index == saveSlot) {
				graphics.setColor(16711680);
				// The selected slot name is drawn with animateScroll inside a rectangle moved 3
				// pixels up and left. Other names are wrapped statically at the same offset.
				GameUtils.animateScroll(graphics, saveSlotNames[index], new short[] { (short) (textRect[0] - 3), (short) (textRect[1] - 3), textRect[2], textRect[3] }, 17, 16777215, 16711680);
			} else {
				GameUtils.drawWrappedText(graphics, saveSlotNames[index], 0, textRect[0] - 3, textRect[1] - 3, textRect[2], textRect[3], Graphics.HCENTER | Graphics.TOP, 6961408, 16777215);
			}
		}
	}

	/**
	 * Loads the image once and reuses it on later calls.
	 */
	public static void loadExpImage() {
		if (expImage == null) {
			expImage = GameUtils.loadImage("exp");
		}
	}

	public static void drawStatBars(Graphics graphics) {
		short hpX = (textRect = UiForm.getBoundsAt((short) 10, (short) 13))[0];
		short hpY = textRect[1];
		short hpW = textRect[2];
		short hpH = textRect[3];
		// Fill width is value * width * 10 / max / 10. For example, 50 of 200 in an 80-pixel bar
		// gives 40000 / 200 / 10 = 20 pixels. The maximum combat[5], [45], [7] and [26] must be
		// nonzero.
		int hpFill = Game.hero.combat[4] * hpW * 10 / Game.hero.combat[5] / 10;
		graphics.setColor(65280);
		graphics.setClip(hpX, hpY, hpFill, hpH);
		graphics.fillRect(hpX, hpY, hpFill, hpH);

		short mpX = (textRect = UiForm.getBoundsAt((short) 10, (short) 16))[0];
		short mpY = textRect[1];
		short mpW = textRect[2];
		short mpH = textRect[3];
		// The MP bar fills upward from the bottom using its height. For example, 30 of 60 in a
		// 40-pixel bar fills 20 pixels starting 20 below the top.
		int mpFill = Game.hero.combat[44] * mpH * 10 / Game.hero.combat[45] / 10;
		graphics.setColor(16711680);
		// A full MP bar switches color every third frameTick, which makes it flash.
		if (Game.hero.combat[44] == Game.hero.combat[45] && Game.frameTick % 3 == 0) {
			graphics.setColor(16724889);
		}

		graphics.setClip(mpX, mpY + mpH - mpFill, mpW, mpFill);
		graphics.fillRect(mpX, mpY + mpH - mpFill, mpW, mpFill);

		short expX = (textRect = UiForm.getBoundsAt((short) 10, (short) 14))[0];
		short expY = textRect[1];
		short expW = textRect[2];
		short expH = textRect[3];
		int expFill = Game.hero.combat[6] * expW * 10 / Game.hero.combat[7] / 10;
		graphics.setColor(255);
		graphics.setClip(expX, expY, expFill, expH);
		graphics.fillRect(expX, expY, expFill, expH);

		short gaugeX = (textRect = UiForm.getBoundsAt((short) 10, (short) 15))[0];
		short gaugeY = textRect[1];
		short gaugeW = textRect[2];
		short gaugeH = textRect[3];
		int gaugeFill = Game.hero.combat[10] * gaugeW * 10 / Game.hero.combat[26] / 10;
		graphics.setColor(16776960);
		graphics.setClip(gaugeX, gaugeY, gaugeFill, gaugeH);
		graphics.fillRect(gaugeX, gaugeY, gaugeFill, gaugeH);
		// Clips were narrowed to each bar fill, so the full screen clip is restored before the
		// frame cells and skill icons are drawn.
		graphics.setClip(0, 0, 320, 240);
		UiForm.drawCell(graphics, 10, 1, -1);
		Game.hero.drawSkillIcons(graphics);
		graphics.setClip(0, 0, 320, 240);
		// attrs[6] equal to 2 picks frame cell 3 instead of cell 2.
		if (Game.hero.attrs[6] == 2) {
			UiForm.drawCell(graphics, 10, 3, -1);
		} else {
			UiForm.drawCell(graphics, 10, 2, -1);
		}

		textRect = UiForm.getBoundsAt((short) 10, (short) 9);
		UiForm.drawNumber(graphics, String.valueOf(Game.hero.combat[0]), textRect, 1);
		UiForm.drawCell(graphics, 10, 11, -1);
		UiForm.drawCell(graphics, 10, 12, -1);
	}

	/**
	 * Draws two cells of form 5, rows 0 and 2 by default. Each of the four listed tab values
	 * replaces one of those rows, and any other value keeps both defaults.
	 */
	public static final void drawMenuTabs(Graphics graphics, int tab) {
		int row1 = 0;
		int row2 = 2;
		if (tab == 131584) {
			row1 = 7;
		} else if (tab == 131585) {
			row1 = 4;
		} else if (tab == 131587) {
			row2 = 9;
		} else if (tab == 131586) {
			row2 = 11;
		}

		UiForm.drawCell(graphics, 5, row1, -1);
		UiForm.drawCell(graphics, 5, row2, -1);
	}

	/**
	 * Refreshes one game slot, then reloads the names of both rows.
	 */
	private static void selectSaveSlot(int slot) {
		Game.refreshSlot(slot);
		saveSlotNames = Game.getSlotNames();
	}

	private static void drawArchivePage(Graphics graphics) {
		Game.drawBackdrop(graphics);
		UiForm.drawCell(graphics, 6, 1, -1);
		UiForm.drawCell(graphics, 6, 7, -1);
		UiForm.drawCell(graphics, 6, 8, -1);
		textRect = UiForm.getBoundsAt((short) 6, (short) 2);
		GameUtils.drawOutlinedString(graphics, "存档", textRect[0] + (textRect[2] - graphics.getFont().stringWidth("存档") >> 1), textRect[1] + (textRect[3] - UiConstants.LINE_HEIGHT) / 2, Graphics.TOP | Graphics.LEFT,
				16777215, 0);

		// Both slot boxes get a fill and four nested borders. The selected one also gets
		// drawRectFrame, and its name scrolls through animateScroll.
		for (int index = 3; index <= 4; index++) {
			textRect = UiForm.getBounds(6, index);
			fillRect(graphics, textRect, 1056528);
			short[] rect = textRect;
			Graphics canvas = graphics;
			graphics.setColor(4004106);
			canvas.drawRect(rect[0], rect[1], rect[2], rect[3]);
			canvas.setColor(2952963);
			canvas.drawRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2);
			canvas.setColor(1049600);
			canvas.drawRect(rect[0] + 2, rect[1] + 2, rect[2] - 4, rect[3] - 4);
			canvas.setColor(1049600);
			canvas.drawRect(rect[0] + 3, rect[1] + 3, rect[2] - 6, rect[3] - 6);
			if (saveSlot == index - 3) {
				drawRectFrame(graphics, textRect);
			}

			textRect = UiForm.getBounds(6, index + 2);
			graphics.setColor(16777215);
			if (saveSlot == index - 3) {
				GameUtils.animateScroll(graphics, saveSlotNames[index - 3], textRect, 17, 16777215, 16711680);
			} else {
				GameUtils.drawWrappedTextInRect(graphics, saveSlotNames[index - 3], 0, textRect, Graphics.HCENTER | Graphics.TOP, 6961408, 16777215);
			}
		}
	}

	/**
	 * Two-tone border: an outer line at the rectangle's edge and an inner line inset by 1 on each
	 * side.
	 */
	private static void drawRectFrame(Graphics graphics, short[] rect) {
		graphics.setColor(9496760);
		graphics.drawRect(rect[0], rect[1], rect[2], rect[3]);
		graphics.setColor(1341075);
		graphics.drawRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2);
	}

}
