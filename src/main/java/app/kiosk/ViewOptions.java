/*
 * Parses a period-separated list of key=value options into a timeout, a fullscreen flag and a
 * title. Anything missing or invalid keeps the defaults of -1, false and null. Keys match
 * regardless of case, and so does the fullscreen true check; the title is kept exactly as given.
 */
package app.kiosk;

public class ViewOptions {
    
    private static String timeoutKey = "timeout";
    private static String fullscreenKey = "fullscreen";
    private static String titleKey = "title";
    private static String trueValue = "true";

    private int timeout = -1;
    private boolean fullscreen = false;
    private String title = null;
    
    public ViewOptions(String texts) {
        if (texts != null) {
            // Splitting first on periods and then on = means no value can contain either
            // character. For example, "Timeout=30.fullscreen=TRUE.title=Lobby" gives timeout 30,
            // fullscreen true and title Lobby.
            String[] options = texts.split("\\.");
            for (String option : options) {
                String[] parts = option.split("\\=");
                // Segments without exactly one = are skipped, and so are unknown keys.
                if (2 == parts.length) {
                    String key = parts[0].toLowerCase();
                    String value = parts[1];
                    if (key.contentEquals(timeoutKey)) {
                        // Make sure we got a valid number
                        try {
                            setTimeout(Integer.parseInt(value));
                        } catch (Exception ex) {
                            // A non-numeric timeout falls back to -1, the same as giving no
                            // timeout.
                            setTimeout(-1);
                        }
                    } else if (key.contentEquals(fullscreenKey)) {
                        // Only if it's set to true do we want to do this
                        if (value.equalsIgnoreCase(trueValue)) setFullscreen(true);
                    } else if (key.contentEquals(titleKey)) {
                        // We can only have a title if it's length is greater than zero
                        if (value.length() > 0) setTitle(value);
                    }
                }
            }
        }
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getTitle() {
        return title;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
