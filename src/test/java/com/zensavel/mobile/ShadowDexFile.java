package com.zensavel.mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Robolectric runs the app from class files, not from a dex file, so Sugar's scan of the app's
 * DexFile for its record classes finds nothing. This shadow lists the compiled data-model classes
 * instead, so Sugar creates their tables as it would on a device.
 */
@Implements(className = "dalvik.system.DexFile")
public class ShadowDexFile {

    @Implementation
    protected Enumeration<String> entries() {
        List<String> names = new ArrayList<>();
        File dir = new File("target/classes/com/zensavel/mobile/datamodel");
        for (String file : dir.list()) {
            if (file.endsWith(".class") && !file.contains("$")) {
                names.add("com.zensavel.mobile.datamodel." + file.substring(0, file.length() - 6));
            }
        }
        return Collections.enumeration(names);
    }
}
