package com.garlaro.android.ease.data.layout;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;

import java.io.File;
import java.io.IOException;

/**
 * Screen layouts by layout id, kept as JSON files under the app's files dir, so a screen may come
 * without its layout once the layout is known.
 */
public class LayoutCollection {

    private static final String FOLDER = "layouts";

    /** Stores a layout as received from the API. */
    public static void put(Context context, String layoutId, JsonNode layout) throws IOException {
        File folder = new File(context.getFilesDir(), FOLDER);
        folder.mkdirs();
        JsonMapperProvider.getJsonMapper().writeValue(new File(folder, fileName(layoutId)), layout);
    }

    /** @return the stored layout, or null when none is stored under that id */
    public static WidgetLayout get(Context context, String layoutId) throws IOException {
        File file = new File(new File(context.getFilesDir(), FOLDER), fileName(layoutId));
        return file.exists() ? JsonMapperProvider.getJsonMapper().readValue(file, WidgetLayout.class) : null;
    }

    public static void onAppUpdated(Context context) {
        deleteFolder(new File(context.getFilesDir(), FOLDER));
    }

    /** @return a file name for an id */
    public static String fileName(String id) {
        return id.replaceAll("[^A-Za-z0-9_.-]", "_") + ".json";
    }

    /** Deletes a folder of plain files. */
    public static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        folder.delete();
    }
}
