/*
 * Fills an ApduTable with fixed tag numbers for the first security-table layout. It sets four
 * single file tags (key header, key map, key info and slot count) and eleven Tag lists. Each list
 * entry is a fresh Tag object, so no two lists share an object. All the work happens in the
 * constructor, and nothing is read from a card.
 */
package cn.telvotec.card;

import cn.telvotec.card.types.Tag;

import java.util.ArrayList;

final class SecurityTableV1 extends ApduTable {
    public SecurityTableV1() {
        super();
        // count is set to -1 before any tag or list is built.
        this.count = -1;
        this.keyHeaderFile = new Tag();
        this.keyHeaderFile.value = 4094;
        this.keyMapFile = new Tag();
        this.keyMapFile.value = 4093;
        this.keyInfoFile = new Tag();
        this.keyInfoFile.value = 4095;
        this.slotCountFile = new Tag();
        this.slotCountFile.value = 12289;
        new Tag();
        this.files = new ArrayList<>();
        // Each list is created just before its first add. keys, pins, hashs and randoms get a
        // second entry further down, so each of those four ends with two tags in insertion order.
        Tag t = new Tag();
        t.value = 4113;
        this.files.add(t);
        t = new Tag();
        this.keys = new ArrayList<>();
        t.value = 4114;
        this.keys.add(t);
        t = new Tag();
        this.pins = new ArrayList<>();
        t.value = 4115;
        this.pins.add(t);
        t = new Tag();
        this.cert = new ArrayList<>();
        t.value = 4881;
        this.cert.add(t);
        t = new Tag();
        this.records = new ArrayList<>();
        t.value = 4882;
        this.records.add(t);
        t = new Tag();
        this.signs = new ArrayList<>();
        t.value = 4883;
        this.signs.add(t);
        t = new Tag();
        this.hashs = new ArrayList<>();
        t.value = 8657;
        this.hashs.add(t);
        t = new Tag();
        this.randoms = new ArrayList<>();
        t.value = 8659;
        this.randoms.add(t);
        t = new Tag();
        t.value = 41202;
        this.keys.add(t);
        t = new Tag();
        t.value = 41203;
        this.pins.add(t);
        t = new Tag();
        this.ciphers = new ArrayList<>();
        // ciphers, secures and extare take 4113, 4114 and 4115. These are the same numbers as the
        // first entries of files, keys and pins, but held in separate Tag objects.
        t.value = 4113;
        this.ciphers.add(t);
        t = new Tag();
        this.secures = new ArrayList<>();
        t.value = 4114;
        this.secures.add(t);
        t = new Tag();
        this.extare = new ArrayList<>();
        t.value = 4115;
        this.extare.add(t);
        t = new Tag();
        t.value = 8689;
        this.hashs.add(t);
        t = new Tag();
        t.value = 8691;
        this.randoms.add(t);
    }
}
