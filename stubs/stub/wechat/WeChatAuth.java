package stub.wechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for WeChat sign-in, which is not here: the user agrees at once and a fresh auth code
 * is handed back on the main thread.
 */
public class WeChatAuth {

    public interface Listener {
        void onCode(String code);
    }

    public static void requestCode(Context context, Listener listener) {
        String code = UUID.randomUUID().toString().replace("-", "");
        new Handler(Looper.getMainLooper()).post(() -> listener.onCode(code));
    }
}
