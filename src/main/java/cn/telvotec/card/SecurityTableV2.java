/*
 * Fills an ApduTable with fixed tag numbers for the second security-table layout, all in the
 * constructor. The four file tags, files, cert, records, signs, hashs and randoms match
 * SecurityTableV1. The second entries of keys and pins differ. The ciphers, secures and extare
 * lists also differ. Every entry is its own Tag object.
 */
package cn.telvotec.card;

import cn.telvotec.card.types.Tag;

import java.util.ArrayList;

final class SecurityTableV2 extends ApduTable {
    public SecurityTableV2() {
        super();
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
        // The second keys and pins entries, 53490 and 53491, are where this layout departs from
        // SecurityTableV1's 41202 and 41203.
        t.value = 53490;
        this.keys.add(t);
        t = new Tag();
        t.value = 53491;
        this.pins.add(t);
        t = new Tag();
        // Here ciphers, secures and extare start at 4625, 4626 and 4627 rather than reusing the
        // first values of files, keys and pins.
        this.ciphers = new ArrayList<>();
        t.value = 4625;
        this.ciphers.add(t);
        t = new Tag();
        this.secures = new ArrayList<>();
        t.value = 4626;
        this.secures.add(t);
        t = new Tag();
        this.extare = new ArrayList<>();
        t.value = 4627;
        this.extare.add(t);

        t = new Tag();
        t.value = 8689;
        this.hashs.add(t);
        t = new Tag();
        t.value = 8691;
        this.randoms.add(t);

        // Only this layout gives ciphers and extare a second entry. Each of them ends with two
        // tags, while secures keeps one.
        t = new Tag();
        t.value = 8945;
        this.ciphers.add(t);
        t = new Tag();
        t.value = 8947;
        this.extare.add(t);
    }
}
