package jp.zensatec.ebireader;

/**
 * All values are final constants.
 */
public final class DefaultFlags {
    public static final Boolean featureAEnabled = Boolean.valueOf(false);
    /**
     * Being null, getOauth2Url yields null without an override.
     */
    public static final String oauth2Url = null;
    /**
     * Being false, ActivityBase never adds the secure window flag.
     */
    public static final Boolean secureScreen = Boolean.valueOf(false);
    public static final Boolean showGuidance = Boolean.valueOf(true);
    public static final String defaultTextE = null;
    public static final Boolean featureFEnabled = Boolean.valueOf(true);
    /**
     * Key (env id) check gate before a book opens; stays on.
     */
    public static final Boolean envCheckEnabled = Boolean.valueOf(true);
    public static final Boolean shopSelectEnabled = Boolean.valueOf(true);
    /**
     * Request-signing version for TrunkHttpClient. Its real value is hidden; null keeps signing off.
     */
    public static final String ifv = null;
}
