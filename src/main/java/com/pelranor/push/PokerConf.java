/*
 * Each call opens the source and scans it from the top, with no caching. The first line whose key
 * matches in the wanted section wins. Section names and keys are compared case-sensitively after
 * trimming. Lines before any section header belong to the section "", so passing "" as the section
 * reads them.
 */
package com.pelranor.push;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads settings from "[section]" + "key=value" text, from a file on disk or from the app's assets.
 * Lines starting with # or ; are comments. A missing file, section or key gives "" (or the given
 * default), and 0 for numbers; a value that is no number gives 0.
 */
public class PokerConf {

    public static String GetValueStr(String strKey, String strFile, String strSection) {
        try (InputStream in = new FileInputStream(strFile)) {
            String value = FindValue(in, strKey, strSection);
            return value == null ? "" : value;
        } catch (IOException e) {
            return "";
        }
    }

    public static int GetValueInt(String strKey, String strFile, String strSection) {
        return ToInt(GetValueStr(strKey, strFile, strSection));
    }

    public static String AssetsGetValueStr(Context context, String strKey, String strFile, String strSection, String strDefault) {
        try (InputStream in = context.getAssets().open(strFile)) {
            String value = FindValue(in, strKey, strSection);
            // The default only covers a missing file, section or key; a present but empty "key="
            // line gives "".
            return value == null ? strDefault : value;
        } catch (IOException e) {
            return strDefault;
        }
    }

    public static int AssetsGetValueInt(Context context, String strKey, String strFile, String strSection) {
        return ToInt(AssetsGetValueStr(context, strKey, strFile, strSection, ""));
    }

    private static int ToInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String FindValue(InputStream in, String strKey, String strSection) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String section = "";
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                // "[ main ]" opens the section "main".
                section = line.substring(1, line.length() - 1).trim();
                continue;
            }
            // eq > 0 skips lines with no key, such as "=x". The split is at the first '=', so
            // "url=a=b" gives "a=b".
            int eq = line.indexOf('=');
            if (eq > 0 && section.equals(strSection) && line.substring(0, eq).trim().equals(strKey)) {
                return line.substring(eq + 1).trim();
            }
        }
        // Null, not "", tells the callers the key was not found.
        return null;
    }
}
