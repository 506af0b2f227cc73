package devices;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test helper: puts a stand-in eID card on an NFC tag. {@link #tag(EidCard)} makes the Tag that
 * NFC discovery hands the app, and with this shadow in the test's {@code @Config(shadows = ...)}
 * every {@code IsoDep.get(tag)} passes its APDUs to the card; connecting powers the card on.
 */
@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {
    private static final Map<String, EidCard> CARDS = new HashMap<>();
    private static int tags;
    private EidCard card;

    /** A tag with the IsoDep technology that carries the card, as in NfcAdapter.EXTRA_TAG. */
    public static Tag tag(EidCard card) {
        byte[] id;
        synchronized (CARDS) {
            id = ByteBuffer.allocate(4).putInt(0x08000000 | ++tags).array();
            CARDS.put(Arrays.toString(id), card);
        }
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, id),
                ClassParameter.from(int[].class, new int[]{TagTechnology.ISO_DEP}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 0L));
    }

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        synchronized (CARDS) {
            card = CARDS.get(Arrays.toString(tag.getId()));
        }
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        super.connect();
        if (card != null) {
            card.reset();
        }
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        return card != null ? card.transceive(data) : super.transceive(data);
    }
}
