/*
 * An abstract NFC activity that writes an NDEF message, built by its subclass, onto each tag the
 * detector reports. Every detected intent leads to write. write formats a blank formatable tag
 * with the message, or else overwrites an existing NDEF tag. It reports the outcome through the
 * abstract callbacks. getMaxNdefSize probes a tag's capacity through the same two tag
 * technologies.
 */
package com.peldaro.android.social.fenvato.common.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import java.io.IOException;

import org.ndeftools.Message;

/**
 * NFC 테그에 Card 정보를 기록한다.
 */

public abstract class NfcTagWriterActivity extends NfcDetectorActivity {
    private static final String TAG = NfcTagWriterActivity.class.getName();

    @Override
    public void nfcIntentDetected(Intent intent, String action) {
        // A fresh message is built for every detected tag, so createNdefMessage runs once per tap.
        write(createNdefMessage(), intent);
    }

    /**
     * Subclass hooks. The first supplies the payload, and the rest receive the outcome of write.
     * writeNdefTooSmall gets the message size and the tag capacity, both in bytes.
     */
    protected abstract NdefMessage createNdefMessage();
    protected abstract void writeNdefFailed(Exception e);
    protected abstract void writeNdefNotWritable();
    protected abstract void writeNdefTooSmall(int required, int size);
    protected abstract void writeNdefCannotWriteTech();
    protected abstract void writeNdefSuccess();


    /**
     * @return true for success
     */
    public boolean write(Message message, Intent intent) {
        return write(message.getNdefMessage(), intent);
    }

    /**
     * NdefFormatable is preferred: a blank tag is formatted with the message in one step. Only a
     * tag without that technology is opened as Ndef and overwritten. Returns true only after
     * writeNdefSuccess has been called.
     */
    public boolean write(NdefMessage message, Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        NdefFormatable format = NdefFormatable.get(tag);

        if (format != null) {
            try {
                format.connect();
                format.format(message);

                writeNdefSuccess();
                return true;

            } catch (Exception e) {
                writeNdefFailed(e);

            } finally {
                // The tag is closed on every path of this branch, including after the early return
                // on success. Errors from close are ignored.
                try {
                    format.close();
                } catch (IOException e) {
                }
            }
        } else {

            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {

                try {
                    ndef.connect();

                    if (!ndef.isWritable()) {
                        writeNdefNotWritable();
                        return false;
                    }

                    // work out how much space we need for the data
                    int size = message.toByteArray().length;
                    // Example: a 200-byte message on a tag whose getMaxSize is 137 reports
                    // writeNdefTooSmall(200, 137) and writes nothing.
                    if (size > ndef.getMaxSize()) {
                        writeNdefTooSmall(message.toByteArray().length, ndef.getMaxSize());
                        return false;
                    }

                    ndef.writeNdefMessage(message);
                    writeNdefSuccess();
                    return true;
                } catch (Exception e) {
                    writeNdefFailed(e);

                } finally {
                    try {
                        ndef.close();
                    } catch (IOException e) {
                    }
                }

            } else {
                writeNdefCannotWriteTech();
            }
        }
        // Reached after a caught exception, or when the tag supports neither technology.
        return false;
    }

    /**
     * @return max size in bytes, 0 if the tag is not writable, or -1 upon error
     */
    public int getMaxNdefSize(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        NdefFormatable format = NdefFormatable.get(tag);
        if (format != null) {
            try {
                if (!format.isConnected()) {
                    format.connect();
                }
                format.format(new NdefMessage(new NdefRecord[0]));

            } catch (Exception e) {
                return -1;
            } finally {
                try {
                    format.close();
                } catch (IOException e) {
                }
            }
        }

        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            try {

                if (!ndef.isConnected()) {
                    ndef.connect();
                }

                // A read-only tag also triggers writeNdefNotWritable before 0 is returned.
                if (!ndef.isWritable()) {
                    writeNdefNotWritable();
                    ndef.close();
                    return 0;
                }

                int size = ndef.getMaxSize();

                ndef.close();
                return size;

            } catch (Exception e) {
            }
        } else {
            writeNdefCannotWriteTech();
        }
        // Exceptions while reading the size, and tags without Ndef support, end here with -1.
        return -1;
    }
}
