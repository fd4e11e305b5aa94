package app.common;

import com.galridex.applicationlevel.ApplicationLevel;

/** Where users write for help: the support address at the organisation's domain. */
public class SupportConfig {
    public static String supportEmail = "support@" + ApplicationLevel.getInstance().getOrgDomainName();
}
