/*
 * Reads preferences whose names are stored encoded and whose values are stored encrypted. A getter
 * encodes the name, decrypts the stored string and then parses it into the asked type. A value
 * that is missing or cannot be decrypted gives the default. Text that decrypts but does not parse
 * as the type throws. The static helpers encrypt a value with this wrapper's key.
 */
package prefs;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKey;

import crypto.CryptoUtils;
import encoding.PrefKeyEncoder;

/**
 * Preferences stored under encoded names with encrypted string values. Getters take the plain name;
 * a stored value that does not read as the asked type throws ClassCastException, as
 * SharedPreferences does.
 */
public final class PrefsWrapper {
    /**
     * All three fields hold the same SharedPreferences object.
     */
    public final SharedPreferences prefs;
    public final SharedPreferences preferences;
    public final SharedPreferences sharedPreferences;
    private final SecretKey key;

    public PrefsWrapper(SharedPreferences prefs, SecretKey key) {
        this.prefs = prefs;
        this.preferences = prefs;
        this.sharedPreferences = prefs;
        this.key = key;
    }

    /**
     * Returns null when the encoded name is absent, and also when decryption yields null.
     */
    private String read(String name) {
        String stored = prefs.getString(PrefKeyEncoder.encode(name), null);
        if (stored == null) {
            return null;
        }
        // A value that cannot be decrypted reads as absent.
        return CryptoUtils.decrypt(stored, key);
    }

    public String getString(String name, String def) {
        String value = read(name);
        return value != null ? value : def;
    }

    public int getInt(String name, int def) {
        String value = read(name);
        try {
            // A stored "12" gives 12; a stored "abc" becomes the ClassCastException below instead
            // of NumberFormatException.
            return value != null ? Integer.parseInt(value) : def;
        } catch (NumberFormatException e) {
            throw new ClassCastException(name + " is not an int");
        }
    }

    public long getLong(String name, long def) {
        String value = read(name);
        try {
            // Like getInt, a value outside the long range or with non-digits throws
            // ClassCastException.
            return value != null ? Long.parseLong(value) : def;
        } catch (NumberFormatException e) {
            throw new ClassCastException(name + " is not a long");
        }
    }

    public boolean getBoolean(String name, boolean def) {
        String value = read(name);
        if (value == null) {
            return def;
        }
        // Only the exact lower-case "true" and "false" pass, so "TRUE" throws even though
        // parseBoolean would accept it.
        if (!value.equals("true") && !value.equals("false")) {
            throw new ClassCastException(name + " is not a boolean");
        }
        return Boolean.parseBoolean(value);
    }

    public Set<String> getStringSet(String name, Set<String> def) {
        // Each set item is encrypted on its own, so the set itself is read raw under the encoded
        // name.
        Set<String> stored = prefs.getStringSet(PrefKeyEncoder.encode(name), null);
        if (stored == null) {
            return def;
        }
        // Returns a new HashSet, and items that cannot be decrypted are dropped, so three stored
        // items may come back as two.
        Set<String> values = new HashSet<>();
        for (String item : stored) {
            String plain = CryptoUtils.decrypt(item, key);
            if (plain != null) {
                values.add(plain);
            }
        }
        return values;
    }

    public static String encryptValue(PrefsWrapper wrapper, String value) {
        return CryptoUtils.encrypt(value, wrapper.key);
    }

    /**
     * Gives the same result as encryptValue.
     */
    public static String encodeValue(PrefsWrapper wrapper, String value) {
        return encryptValue(wrapper, value);
    }
}
