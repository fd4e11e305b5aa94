package app.common;

/** The support address shown when the organisation names none (its supportEmailBCC setting). */
public class SupportConstants {
    public static final String SUPPORT_EMAIL = "support@courses.example";
    public static final String DEFAULT_SUPPORT_EMAIL = SUPPORT_EMAIL;
    public static final String DEFAULT_SUPPORT_EMAIL_BCC = SUPPORT_EMAIL;
    public static final String defaultSupportEmail = SUPPORT_EMAIL;
}
