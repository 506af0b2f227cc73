/*
 * Abstract holder of public fields that start null: four single Tag references, eleven Tag lists,
 * and an int count that starts at zero. It has no methods, so whoever uses it must fill the fields
 * first.
 */
package cn.telvotec.card;

import java.util.ArrayList;

import cn.telvotec.card.types.Tag;

public abstract class ApduTable {
    public Tag keyHeaderFile = null;

    public Tag keyMapFile = null;

    public Tag keyInfoFile = null;

    public Tag slotCountFile = null;

    public ArrayList<Tag> files = null;

    public ArrayList<Tag> records = null;

    public ArrayList<Tag> keys = null;

    public ArrayList<Tag> cert = null;

    public ArrayList<Tag> secures = null;

    public ArrayList<Tag> pins = null;

    public ArrayList<Tag> signs = null;

    public ArrayList<Tag> randoms = null;

    public ArrayList<Tag> hashs = null;

    public ArrayList<Tag> ciphers = null;

    public ArrayList<Tag> extare = null;

    public int count = 0x0;
}
