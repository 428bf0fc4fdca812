package app.nordezo.twa;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Hands text shared into the app to the page. */
@CapacitorPlugin(name = "GapUtils")
public final class GapUtils extends Plugin {
    public void sharedText(final String text) {
        // A share can launch the app before the page subscribes, so the event is kept until a
        // listener is attached.
        notifyListeners("sharedText", new JSObject().put("text", text), true);
    }
}
