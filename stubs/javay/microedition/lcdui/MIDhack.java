// Stand-in for the MIDlet base class of the handset vendor's library, which no registry serves:
// a plain MIDP MIDlet and nothing more.
package javay.microedition.lcdui;

public abstract class MIDhack extends javax.microedition.midlet.MIDlet {
}
