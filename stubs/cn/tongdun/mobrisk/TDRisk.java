package cn.tongdun.mobrisk;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Tongdun risk SDK, which is not here: initialising it makes a black box, a
 * token of this app, the options and the time; before that the black box is empty.
 */
public class TDRisk {

    private static volatile String blackBox = "";

    public static void initWithOptions(Context context, Map<String, String> options) {
        String seed = context.getPackageName() + options + System.currentTimeMillis();
        blackBox = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static String getBlackBox() {
        return blackBox;
    }
}
