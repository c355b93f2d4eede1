package com.welritro.mtrussliband.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.SmsManager;
import android.util.Base64;

import com.welritro.mtrussliband.lib.AppContextHolder;
import com.welritro.mtrussliband.lib.AppSettings;
import com.welritro.mtrussliband.lib.FlowInfo;
import com.welritro.mtrussliband.lib.LicenseEntry;
import com.welritro.mtrussliband.lib.MsisdnEncoder;
import com.welritro.mtrussliband.lib.ObjectStore;
import com.welritro.mtrussliband.wid.LicenseOption;
import com.welritro.mtrussliband.wid.LicenseOptionView;
import com.welritro.mtrussliband.wid.MenuItem;
import com.welritro.mtrussliband.wid.MenuListHeader;
import com.welritro.mtrussliband.wid.PageListAdapter;
import com.welritro.mtrussliband.wid.RecommendedItem;
import com.welritro.mtrussliband.wid.Styles;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class LicenseManager
{

    public static boolean showDeleteLicenses = false;
    public static int shortTimeout = 10000;
    public static int lastSelectedItem = 0;
    public static int longTimeout = 90000;
    private static LicenseManager instance = null;
    private static String payloadSeparator = " ";
    private static String fieldSeparator = "/";
    private static FlowInfo currentLicense = null;
    public static Bitmap defaultIcon = null;
    private static int menuLevel = 0;
    public PageListAdapter menuAdapter;
    public ArrayList<LicenseOption> menuItems;
    public ArrayList<LicenseEntry> licenseItems;
    private MTrussSDK sdk;
    private String parsedResponse;
    public boolean hasLicense;
    public boolean hasPlayableItem;

    private LicenseManager(MTrussSDK mtrusssdk)
    {
        parsedResponse =  "";
        hasLicense = false;
        hasPlayableItem = false;
        sdk = mtrusssdk;
        licenseItems = new ArrayList<LicenseEntry>();
        menuItems = new ArrayList<LicenseOption>();
        menuAdapter = new PageListAdapter(sdk.msactivity, menuItems);
        menuAdapter.setSdk(sdk);
    }

    public static int getPlaysLeft()
    {
        int i = 0;
        try
        {
            loadLicense();
            if(currentLicense != null)
                i = currentLicense.getPlaysLeft();
        }
        catch(Exception exception) { }
        return i;
    }

    // Returns 1 when a license was activated, 2 when the reply carried nothing to activate,
    // 0 when the reply did not match this app or request, -1 on a malformed reply.
    public static int parseSmsReply(String s, String s1, Context context)
    {
        int i1;
        try
        {
            i1 = 0;
            if(s1.charAt(0) == 'S' && s1.indexOf("/") > 0)
            {
                int i = 1;
                String s3 = s1.substring(s1.indexOf("/") + 1);
                int l1 = Integer.parseInt(s3.substring(0, 3));
                String s4 = s3.substring(3, 10);
                if((MTrussSDK.GLO_APP_ID + MTrussSDK.GLO_APP_CHAN_ID).indexOf(s4) > -1)
                {
                    if(AppContextHolder.getInstance().getContext() == null)
                        AppContextHolder.getInstance().setContext(context);
                    s3 = s3.substring(10);
                    MTrussSDK.GLO_MSISDN = s3.substring(0, s3.indexOf("/"));
                    s3 = s3.substring(s3.indexOf("/") + 1);
                    String s5 = s3.substring(0, 2);
                    s3 = s3.substring(2);
                    int j = Integer.parseInt(s3.substring(0, s3.indexOf("/")));
                    s3 = s3.substring(s3.indexOf("/") + 1).substring(2);
                    int k = Integer.parseInt(s3.substring(0, s3.indexOf("/")));
                    s3 = s3.substring(s3.indexOf("/") + 1);
                    int i2 = 1;
                    int l;
                    try
                    {
                        String s2 = s3.substring(s3.indexOf("/") + 1).substring(5);
                        String s6 = s2.substring(0, s2.indexOf("/"));
                        if(MTrussSDK.GLO_TPL_VERSION > 105)
                            try
                            {
                                i = AppSettings.getInstance().getSmsId();
                                i2 = Integer.parseInt(s6);
                            }
                            catch(Exception exception)
                            {
                                i2 = 1;
                            }
                        if(i != i2)
                        {
                            j = 0;
                            k = 0;
                        }
                        try
                        {
                            s3 = s2.substring(s2.indexOf("/") + 1);
                            s3 = s3.substring(s3.indexOf("/") + 1);
                            s3 = s3.substring(s3.indexOf("/") + 1);
                            if(s3.trim().length() > 0)
                                MTrussSDK.GLO_SERVER_ALERT = s3.trim();
                            l = Integer.parseInt(s5);
                        }
                        catch(Exception exception1)
                        {
                            l = 3;
                        }
                    }
                    catch(Exception exception2)
                    {
                        l = 3;
                    }
                    if(j > 0 && k > 0)
                    {
                        activateLicense(j, k, l1, l);
                        i1 = 1;
                    } else
                    {
                        i1 = 2;
                    }
                    if(i != i2)
                        i1 = 0;
                }
            }
        }
        catch(Exception exception4)
        {
            i1 = -1;
        }
        return i1;
    }

    public static LicenseManager createInstance(MTrussSDK mtrusssdk)
    {
        instance = new LicenseManager(mtrusssdk);
        return instance;
    }

    public static String buildSmsPayload(int i, String s, String s1, String s2, String s3, int j, String s4, String s5)
    {
        String s6;
        if(MTrussSDK.GLO_SMS_PAYLOAD_SHORTFORMAT && i == 0)
        {
            s6 = buildShortPayload(i, s, s1, s2, s3, j, s4, s5);
        } else
        {
            StringBuffer stringbuffer = new StringBuffer();
            String s7 = MTrussSDK.GLO_APP_PLATFORM;
            if(s7.length() > 0 && s7.indexOf("/") >= 0)
                s7 = s7.substring(0, s7.indexOf("/"));
            stringbuffer.append(s1.replaceAll("\\[MTRUSSPRICE\\]", Matcher.quoteReplacement(s3)).replaceAll("\\[MTRUSSAPPNAME\\]", Matcher.quoteReplacement(MTrussSDK.GLO_APP_NAME)).replaceAll("\\[MTRUSSIMSI\\]", Matcher.quoteReplacement(MTrussSDK.GLO_IMSI)).replaceAll("\\[MTRUSSIMEI\\]", Matcher.quoteReplacement(MTrussSDK.GLO_IMEI)));
            stringbuffer.append(payloadSeparator);
            if(MTrussSDK.GLO_SMS_PAYLOAD_SHORTFORMAT)
            {
                s6 = stringbuffer.toString();
            } else
            {
                stringbuffer.append(MTrussSDK.GLO_APP_VERSION);
                stringbuffer.append(fieldSeparator);
                stringbuffer.append(MTrussSDK.GLO_APP_BUILD);
                stringbuffer.append(fieldSeparator);
                stringbuffer.append(String.valueOf(MTrussSDK.GLO_SMS_ID));
                if(s5.length() > 0)
                    stringbuffer.append("-" + s5);
                stringbuffer.append(fieldSeparator);
                stringbuffer.append(Long.toString(System.currentTimeMillis(), 16));
                s1 = MTrussSDK.GLO_APP_ID;
                if(s1.indexOf("/") == -1)
                    s1 = s1.substring(0, 3) + "/" + s1.substring(3);
                stringbuffer.append(fieldSeparator);
                stringbuffer.append(s1);
                stringbuffer.append(fieldSeparator);
                stringbuffer.append(MTrussSDK.GLO_APP_CHAN_ID);
                stringbuffer.append(fieldSeparator);
                stringbuffer.append(Integer.toString(i));
                stringbuffer.append(fieldSeparator);
                stringbuffer.append(s2);
                stringbuffer.append(fieldSeparator);
                stringbuffer.append(s3);
                stringbuffer.append(fieldSeparator);
                stringbuffer.append(MTrussSDK.GLO_IMEI);
                stringbuffer.append(fieldSeparator);
                if(MTrussSDK.GLO_IMSI != "")
                    stringbuffer.append(MTrussSDK.GLO_IMSI);
                else
                    stringbuffer.append(MTrussSDK.GLO_UUID);
                stringbuffer.append(fieldSeparator);
                stringbuffer.append(s7);
                stringbuffer.append(fieldSeparator);
                stringbuffer.append(j);
                stringbuffer.append(fieldSeparator);
                if(s4.length() == 0)
                    s4 = MTrussSDK.GLO_IMEI + MTrussSDK.GLO_MCC + MTrussSDK.GLO_MNC;
                stringbuffer.append(s4);
                s6 = stringbuffer.toString();
            }
        }
        return s6;
    }

    public static String buildShortPayload(int i, String s, String s1, String s2, String s3, int j, String s4, String s5)
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(s1);
        stringbuffer.append(payloadSeparator);
        stringbuffer.append("");
        if(MTrussSDK.GLO_IMSI != "")
        {
            stringbuffer.append("");
            stringbuffer.append(MTrussSDK.GLO_IMSI);
        } else
        {
            stringbuffer.append("");
            stringbuffer.append(MTrussSDK.GLO_UUID);
        }
        return stringbuffer.toString();
    }

    public static String replaceAllOccurrences(String text, String search, String replacement)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int start = 0;
        int found = search.length() == 0 ? -1 : text.indexOf(search);
        for(int searchLength = search.length(); found != -1; found = text.indexOf(search, start))
        {
            stringbuffer.append(text.substring(start, found)).append(replacement);
            start = found + searchLength;
        }

        stringbuffer.append(text.substring(start, text.length()));
        return stringbuffer.toString();
    }

    public static boolean activateLicense(int i, int j, int k, int l)
    {
        boolean flag1;
        try
        {
            boolean flag = checkAndUseLicense(false, 0);
            flag1 = true;
            if(!flag || currentLicense == null || currentLicense.getLicenseType() == 1)
                if(MTrussSDK.bIsLicensedBilling)
                {
                    currentLicense = new FlowInfo("16", l, i, j, k);
                    saveLicense();
                    if(Styles.MTRUSS_SEND_PAYMENT_CONFIRM_BY_SMS && l != 1 && k == 0)
                        (new Thread(){

                            public void run()
                            {
                                try
                                {
                                    if(LicenseManager.isNetworkAllowed(MTrussSDK.GLO_OPTIONS_VALIDMNC))
                                        SmsManager.getDefault().sendTextMessage(MTrussSDK.GLO_OPTIONS_MSISDN, null, MTrussSDK.GLO_OPTIONS_KEYWORD, null, null);
                                }
                                catch(Exception exception)
                                {
                                    return;
                                }
                            }

                        }
).start();
                }
        }
        catch(Exception exception)
        {
            flag1 = false;
        }
        return flag1;
    }

    public static boolean isItemAllowed(int i, int j, String s, boolean flag)
    {
        boolean flag1;
        flag1 = true;
        if(s.trim().length() == 0)
            s = "";
        if(i == 5)
            i = 0;
        if(i != 0 || s.indexOf("") <= -1)
            if(s.indexOf(i) <= -1)
                if(i == 1)
                {
                    if(j == 1)
                        flag1 = false;
                    else
                    if(s.indexOf("") <= -1)
                        flag1 = false;
                } else
                if(i == 2)
                {
                    if(s.indexOf("2") <= -1)
                        if(j != 1)
                        {
                            if(j == 2 || j == 3)
                            {
                                if(flag)
                                    flag1 = false;
                                else
                                if(s.indexOf("") <= -1)
                                    flag1 = false;
                            } else
                            if(s.indexOf("") <= -1)
                                flag1 = false;
                        } else
                        {
                            flag1 = false;
                        }
                } else
                if(i == 3)
                {
                    if(s.indexOf("3") <= -1)
                        if(j != 1)
                        {
                            if(j == 2 || j == 3)
                            {
                                if(flag)
                                    flag1 = false;
                                else
                                if(s.indexOf("") <= -1)
                                    flag1 = false;
                            } else
                            if(s.indexOf("") <= -1)
                                flag1 = false;
                        } else
                        {
                            flag1 = false;
                        }
                } else
                {
                    flag1 = false;
                }
        return flag1;
    }

    public static boolean checkLicense(Activity activity)
    {
        boolean flag = false;
        try
        {
            AppContextHolder.getInstance().setContext(activity);
            loadLicense();
            if(currentLicense != null)
            {
                flag = currentLicense.isValid();
                if(flag && currentLicense.getLicenseType() == 1)
                    flag = false;
            }
        }
        catch(Exception exception) { }
        return flag;
    }

    public static boolean checkAndUseLicense(boolean flag, int i)
    {
        boolean flag1 = false;
        try
        {
            loadLicense();
            if(currentLicense != null)
            {
                flag1 = currentLicense.isValid();
                if(flag)
                {
                    currentLicense.consume(i);
                    saveLicense();
                }
            }
        }
        catch(Exception exception) { }
        return flag1;
    }

    public static FlowInfo getLicense()
    {
        loadLicense();
        return currentLicense;
    }

    public static boolean isMccMncAllowed(String s)
    {
        boolean flag;
        flag = true;
        try
        {
            String s1 = MTrussSDK.GLO_MNC.trim();
            do
            {
                if(!s1.startsWith("0"))
                    break;
                if(s1.length() == 1)
                    s1 = "";
                else
                    s1 = s1.substring(1);
            } while(true);
            if(s.length() > 0 && s1.length() > 0)
                if(!s.contains(";" + MTrussSDK.GLO_MCC + s1 + ";") && !s.contains(";" + MTrussSDK.GLO_MCC + ";"))
                    flag = false;
                else
                    flag = true;
        }
        catch(Exception exception) { }
        return flag;
    }

    private static void loadLicense()
    {
        try
        {
            if(currentLicense == null)
            {
                ObjectStore licensestore = ObjectStore.of(FlowInfo.getStoreName());
                if(licensestore != null)
                    currentLicense = (FlowInfo)licensestore.load("16");
            }
        }
        catch(Exception exception) { }
    }

    public static boolean isNetworkAllowed(String s)
    {
        boolean flag;
        if(Styles.STYLE_DISPLAY_INVALID_NETWORK_ITEMS)
            flag = true;
        else
            flag = isMccMncAllowed(s);
        return flag;
    }

    private static void saveLicense()
    {
        try
        {
            if(currentLicense != null)
                ObjectStore.of(FlowInfo.getStoreName()).save(currentLicense);
        }
        catch(Exception exception) { }
    }

    public LicenseOption findItemById(String id)
    {
        LicenseOption licenseoption = null;
        try
        {
            int menuId = Integer.parseInt(id);
            int j = 0;
            do
            {
                if(j >= licenseItems.size())
                    break;
                LicenseEntry licenseentry = licenseItems.get(j);
                if(licenseentry.menuId == menuId)
                {
                    licenseoption = new LicenseOptionView(licenseentry, sdk.msactivity);
                    break;
                }
                j++;
            } while(true);
        }
        catch(Exception exception) { }
        return licenseoption;
    }

    public ArrayList<LicenseOption> buildMenu(int i)
    {
        if(i == -1)
            i = menuLevel;
        FlowInfo flowinfo;
        int j;
        hasLicense = checkAndUseLicense(false, 0);
        hasPlayableItem = false;
        flowinfo = getLicense();
        j = 0;
        if(flowinfo != null)
            j = flowinfo.getLicenseType();
        menuItems.clear();
        menuLevel = i;
        if(i == 0)
        {
            int l;
            if(hasLicense)
            {
                if(Styles.getText("TXT_LABEL_LICENSE_OK").length() > 0)
                    menuItems.add(new MenuItem(0, Styles.getText("TXT_LABEL_LICENSE_OK"), null));
                if(j == 1)
                {
                    String s = Styles.getText("TXT_FREETRIAL_DISPLAY");
                    if(s.length() > 0)
                    {
                        s = s.replaceAll("GLOMTPLAYS", String.valueOf(flowinfo.getPlays())).replaceAll("GLOMTDAYS", String.valueOf(flowinfo.getDays()));
                        menuItems.add(new MenuItem(0, s, null));
                    }
                }
                if(Styles.getText("TXT_OPTIONS").length() > 0)
                    menuItems.add(new MenuListHeader(0, Styles.getText("TXT_OPTIONS"), defaultIcon, sdk.msactivity));
                menuItems.add(new LicenseOptionView(0, Styles.getText("TXT_STARTGAME"), "", "", "", sdk.msactivity));
                l = 1;
            } else
            {
                if(Styles.getText("TXT_LABEL_LICENSE_NOK").length() > 0)
                {
                    menuItems.add(new MenuItem(0, Styles.getText("TXT_LABEL_LICENSE_NOK"), null));
                } else
                if(flowinfo != null && j == 1 && Styles.getText("TXT_LABEL_FREETRIAL_OVER").length() > 0)
                    menuItems.add(new MenuItem(0, Styles.getText("TXT_LABEL_FREETRIAL_OVER"), null));
                if(Styles.getText("TXT_OPTIONS").length() > 0)
                    menuItems.add(new MenuListHeader(0, Styles.getText("TXT_OPTIONS"), defaultIcon, sdk.msactivity));
                l = 0;
            }
            for(int k1 = 0; k1 < licenseItems.size(); k1++)
            {
                LicenseEntry licenseentry1 = licenseItems.get(k1);
                if(licenseentry1.type == 1 && licenseentry1.parentId == 0 && isNetworkAllowed(licenseentry1.validMncList) && isItemAllowed(j, licenseentry1.type, licenseentry1.licenseTypes, hasLicense))
                {
                    hasPlayableItem = true;
                    menuItems.add(new LicenseOptionView(licenseentry1, sdk.msactivity));
                    l = 1;
                }
            }

            for(int i1 = 0; i1 < licenseItems.size(); i1++)
            {
                LicenseEntry licenseentry2 = licenseItems.get(i1);
                if(licenseentry2.type == 3 && licenseentry2.parentId == 0 && isNetworkAllowed(licenseentry2.validMncList) && isItemAllowed(j, licenseentry2.type, licenseentry2.licenseTypes, hasLicense))
                {
                    menuItems.add(new LicenseOptionView(licenseentry2, sdk.msactivity));
                    l = 1;
                }
            }

            for(int j2 = 0; j2 < licenseItems.size(); j2++)
            {
                LicenseEntry licenseentry = licenseItems.get(j2);
                if(licenseentry.type == 2 && licenseentry.parentId == 0 && isNetworkAllowed(licenseentry.validMncList) && isItemAllowed(j, licenseentry.type, licenseentry.licenseTypes, hasLicense))
                {
                    menuItems.add(new LicenseOptionView(licenseentry, sdk.msactivity));
                    l = 1;
                }
            }

            // Set when at least one recommended (type 10) entry is present
            int i2 = 0;
            for(int l1 = 0; l1 < licenseItems.size(); l1++)
            {
                LicenseEntry licenseentry4 = licenseItems.get(l1);
                i2 = licenseentry4.type != 10 ? i2 : 1;
                if(licenseentry4.type != 3 && licenseentry4.type != 2 && licenseentry4.type != 1 && licenseentry4.type != 10 && isNetworkAllowed(licenseentry4.validMncList) && isItemAllowed(j, licenseentry4.type, licenseentry4.licenseTypes, hasLicense))
                    menuItems.add(new LicenseOptionView(licenseentry4, sdk.msactivity));
            }

            if(showDeleteLicenses)
                menuItems.add(new LicenseOptionView(0, "Delete Licenses", "", "DELI:", "", sdk.msactivity));
            if(Styles.STYLE_MENU_SHOW_EXIT)
                menuItems.add(new LicenseOptionView(0, Styles.getText("TXT_EXIT"), "", "", "", sdk.msactivity));
            if(i2 != 0)
            {
                menuItems.add(new MenuListHeader(0, Styles.getText("TXT_RECOMMEND"), null, sdk.msactivity));
                for(int k2 = 0; k2 < licenseItems.size(); k2++)
                {
                    LicenseEntry licenseentry3 = licenseItems.get(k2);
                    if(licenseentry3.type == 10)
                        menuItems.add(new RecommendedItem(licenseentry3));
                }

            }
            if(l == 0 && MTrussSDK.GLO_SERVER_ALERT.length() == 0)
                MTrussSDK.GLO_SERVER_ALERT = Styles.getText("TXT_LABEL_NO_VALID_LICENSE_ITEMS");
        } else
        {
            menuItems.add(new MenuListHeader(0, "System Error", defaultIcon, sdk.msactivity));
        }
        return menuItems;
    }

    public boolean parseLicenseString(String s, ArrayList<LicenseEntry> arraylist, String s1, String s2, MTPayment paymentinfo)
    {
        boolean flag;
        MTrussLog.getInstance().LogDebug("PARSESTR:" + s);
        flag = false;
        parsedResponse = "";
        int i = 2;
        if(paymentinfo != null)
            i = paymentinfo.iLicType;
        if(i == 0)
            i = 2;
        if(s == null)
            return flag;
        try
        {
            s1 = s + "\n";
            while(s1.indexOf("\n") >= 0)
            {
                int l;
                s2 = s1.substring(0, s1.indexOf("\n"));
                s1 = s1.substring(s1.indexOf("\n") + 1);
                if(s2.startsWith(""))
                {
                    parsedResponse = parsedResponse + s2 + "";
                    flag = true;
                    s2 = s2.substring(s2.indexOf(":") + 1);
                    if(s2.startsWith(""))
                    {
                        LicenseEntry licenseentry1 = new LicenseEntry();
                        s2 = s2.substring(s2.indexOf(":") + 1);
                        licenseentry1.id = Integer.parseInt(s2.substring(0, s2.indexOf(":")));
                        s2 = s2.substring(s2.indexOf(":") + 1);
                        licenseentry1.name = s2.substring(0, s2.indexOf(":"));
                        s2 = s2.substring(s2.indexOf(":") + 1);
                        licenseentry1.description = "";
                        licenseentry1.link = s2.substring(0, s2.indexOf(":"));
                        s2 = s2.substring(s2.indexOf(":") + 1);
                        licenseentry1.type = 10;
                        try
                        {
                            byte abyte2[] = Base64.decode(s2, Base64.DEFAULT);
                            licenseentry1.icon = BitmapFactory.decodeByteArray(abyte2, 0, abyte2.length);
                        }
                        catch(Exception exception3) { }
                        arraylist.add(licenseentry1);
                    }
                    continue;
                }
                if(s2.startsWith("LICTYPE:"))
                {
                    s2 = s2.substring(s2.indexOf(":") + 1);
                    try
                    {
                        i = Integer.parseInt(s2.trim());
                    }
                    catch(Exception exception4)
                    {
                        i = 2;
                    }
                    continue;
                }
                if(s2.startsWith(""))
                {
                    int l1 = 0;
                    int i2 = 0;
                    s2 = s2.substring(s2.indexOf(":") + 1);
                    l = Integer.parseInt(s2.substring(0, s2.indexOf(":")));
                    s2 = s2.substring(s2.indexOf(":") + 1);
                    if(s2.indexOf(":") >= 0)
                    {
                        i2 = Integer.parseInt(s2.substring(0, s2.indexOf(":")));
                        l1 = Integer.parseInt(s2.substring(s2.indexOf(":") + 1));
                    } else
                    {
                        i2 = Integer.parseInt(s2);
                    }
                    try
                    {
                        activateLicense(l, i2, l1, i);
                        flag = true;
                    }
                    catch(Exception exception6) { }
                    MTrussLog.getInstance().LogDebug("" + l + "" + i2 + "" + l1 + "" + i);
                    continue;
                }
                if(s2.startsWith("") || s2.startsWith("SMS:"))
                {
                    parsedResponse = parsedResponse + s2 + "";
                    flag = true;
                    continue;
                }
                if(s2.startsWith(""))
                {
                    parsedResponse = parsedResponse + s2 + "";
                    MTrussSDK.GLO_GPL_K = s2.substring(s2.indexOf(":") + 1).trim();
                    continue;
                }
                if(s2.startsWith("OPT:"))
                {
                    parsedResponse = parsedResponse + s2 + "";
                    s2 = s2.substring(s2.indexOf(":") + 1);
                    MTrussSDK.GLO_OPTIONS_MSISDN = s2.substring(0, s2.indexOf(":"));
                    s2 = s2.substring(s2.indexOf(":") + 1);
                    if(s2.indexOf(":") >= 0)
                    {
                        MTrussSDK.GLO_OPTIONS_KEYWORD = s2.substring(0, s2.indexOf(":"));
                        s2 = s2.substring(s2.indexOf(":") + 1);
                        MTrussSDK.GLO_OPTIONS_VALIDMNC = s2.substring(0, s2.indexOf(":"));
                    } else
                    {
                        MTrussSDK.GLO_OPTIONS_KEYWORD = s2;
                    }
                    flag = true;
                    continue;
                }
                if(s2.startsWith(""))
                {
                    parsedResponse = parsedResponse + s2 + "";
                    MTrussSDK.GLO_MSISDN = s2.substring(s2.indexOf(":") + 1).trim();
                    flag = true;
                    continue;
                }
                if(s2.startsWith(""))
                {
                    MTrussSDK.GLO_SERVER_ALERT = s2.substring(s2.indexOf(":") + 1);
                    flag = true;
                    continue;
                }
                if(s2.startsWith(""))
                {
                    try
                    {
                        i = Integer.parseInt(s2.substring(s2.indexOf(":") + 1));
                    }
                    catch(Exception exception8) { }
                    flag = true;
                    continue;
                }
                if(s2.startsWith(""))
                {
                    parsedResponse = parsedResponse + s2 + "";
                    s2 = s2.substring(s2.indexOf(":") + 1);
                    LicenseEntry licenseentry2 = new LicenseEntry();
                    licenseentry2.id = Integer.parseInt(s2.substring(0, s2.indexOf(":")));
                    s2 = s2.substring(s2.indexOf(":") + 1);
                    licenseentry2.name = s2.substring(0, s2.indexOf(":"));
                    s2 = s2.substring(s2.indexOf(":") + 1);
                    licenseentry2.type = Integer.parseInt(s2.substring(0, s2.indexOf(":")));
                    s2 = s2.substring(s2.indexOf(":") + 1);
                    licenseentry2.licenseCode = Integer.parseInt(s2.substring(0, s2.indexOf(":")));
                    s2 = s2.substring(s2.indexOf(":") + 1);
                    licenseentry2.licenseLimits = s2.substring(0, s2.indexOf(":"));
                    s2 = s2.substring(s2.indexOf(":") + 1);
                    licenseentry2.price = s2.substring(0, s2.indexOf(":"));
                    s2 = s2.substring(s2.indexOf(":") + 1);
                    licenseentry2.shortCode = s2.substring(0, s2.indexOf(":"));
                    s2 = s2.substring(s2.indexOf(":") + 1);
                    licenseentry2.description = s2.substring(0, s2.indexOf(":"));
                    s2 = s2.substring(s2.indexOf(":") + 1);
                    licenseentry2.link = s2.substring(0, s2.indexOf(":"));
                    s2 = s2.substring(s2.indexOf(":") + 1);
                    licenseentry2.message = s2.substring(0, s2.indexOf(":"));
                    if(licenseentry2.message.startsWith("NOMSG"))
                        licenseentry2.message = "";
                    s2 = s2.substring(s2.indexOf(":") + 1);
                    if(s2.indexOf(":") > -1)
                    {
                        licenseentry2.parentId = Integer.parseInt(s2.substring(0, s2.indexOf(":")));
                        s2 = s2.substring(s2.indexOf(":") + 1);
                        licenseentry2.menuId = Integer.parseInt(s2.substring(0, s2.indexOf(":")));
                        s2 = s2.substring(s2.indexOf(":") + 1);
                    }
                    if(s2.indexOf(":") > -1)
                    {
                        licenseentry2.validMncList = s2.substring(0, s2.indexOf(":"));
                        s2 = s2.substring(s2.indexOf(":") + 1);
                    }
                    if(s2.indexOf(":") > -1)
                    {
                        licenseentry2.licenseTypes = s2.substring(0, s2.indexOf(":"));
                        s2 = s2.substring(s2.indexOf(":") + 1);
                    }
                    try
                    {
                        InputStream stream1 = sdk.msactivity.getAssets().open("mtimgicon_" + licenseentry2.id + ".png");
                        licenseentry2.icon = (new BitmapDrawable(stream1)).getBitmap();
                        stream1.close();
                    }
                    catch(Exception exception9) { }
                    arraylist.add(licenseentry2);
                    flag = true;
                    continue;
                }
                if(s2.startsWith(""))
                {
                    String s3 = s2.substring(s2.indexOf(":") + 1);
                    s2 = s3.substring(0, s3.indexOf(":")).trim();
                    s3 = s3.substring(s3.indexOf(":") + 1);
                    s3 = s3.substring(0, s3.indexOf(":")).trim();
                    if(s2.equalsIgnoreCase("strok"))
                        sdk.paramPayment.sTxtOK = s3;
                    else
                    if(s2.equalsIgnoreCase("strcancel"))
                        sdk.paramPayment.sTxtCancel = s3;
                    else
                    if(s2.equalsIgnoreCase("strterms"))
                        sdk.paramPayment.sTxtTerms = s3;
                    else
                    if(s2.equalsIgnoreCase("vcurr"))
                        sdk.paramPayment.sCurrency = s3;
                    else
                    if(s2.equalsIgnoreCase("vlicopt"))
                        sdk.paramPayment.sLicOption = s3;
                    else
                    if(s2.equalsIgnoreCase("vprice"))
                        sdk.paramPayment.sPrice = s3;
                    else
                    if(s2.equalsIgnoreCase("vterms"))
                        sdk.paramPayment.sTerms = s3.trim();
                    else
                    if(s2.equalsIgnoreCase("vbill"))
                        sdk.paramPayment.sBillType = s3;
                    else
                    if(s2.equalsIgnoreCase("sscode"))
                        sdk.paramPayment.sShortCode = s3;
                    else
                    if(s2.equalsIgnoreCase("skeyw"))
                        sdk.paramPayment.sKeyWord = s3;
                    else
                    if(s2.equalsIgnoreCase("sconfm"))
                        sdk.paramPayment.sConfMessage = s3.trim();
                    else
                    if(s2.equalsIgnoreCase(""))
                        sdk.paramPayment.sLicID = s3;
                    else
                    if(s2.equalsIgnoreCase("vldays"))
                        sdk.paramPayment.iLicDays = s3;
                    else
                    if(s2.equalsIgnoreCase("vlplays"))
                        sdk.paramPayment.iLicPlays = s3;
                    else
                    if(s2.equalsIgnoreCase("vltime"))
                        sdk.paramPayment.iLicTime = s3;
                    else
                    if(s2.equalsIgnoreCase(""))
                        sdk.paramPayment.sTxnID = s3;
                    else
                    if(s2.equalsIgnoreCase(""))
                        flag = true;
                    continue;
                }
                if(s2.startsWith("CMD"))
                {
                    flag = true;
                    String s3 = s2.substring(s2.indexOf(":") + 1);
                    s2 = s3.substring(0, s3.indexOf(":")).trim();
                    s3 = s3.substring(s3.indexOf(":") + 1);
                    if(s2.equalsIgnoreCase("SMSIGNOREMCCMNC"))
                    {
                        GameSMT.GLO_NO_BILLING_MCCMNC = s3.substring(0, s3.indexOf(":")).trim();
                    }
                }
            }
        }
        catch(Exception exception5)
        {
            exception5.printStackTrace();
            flag = false;
        }
        return flag;
    }

    public boolean importLicenses(String s, boolean flag)
    {
        boolean flag1 = false;
        String s1 = replaceAllOccurrences(MsisdnEncoder.decodeResponse(s), "", "\n").trim();
        int i = 0;
        FlowInfo flowinfo = getLicense();
        int j;
        boolean flag2;
        if(flowinfo != null)
        {
            i = 1;
        }
        if(s1.length() > 0)
        {
            ArrayList<LicenseEntry> arraylist = new ArrayList<LicenseEntry>();
            flag2 = parseLicenseString(s1, arraylist, "", "", null);
            flag1 = flag2;
            if(flag1)
            {
                j = -1 + licenseItems.size();
                while(j >= 0) 
                {
                    if(licenseItems.get(j).type != 10)
                        licenseItems.remove(j);
                    j--;
                }
                // Without a stored license, free-trial entries are activated right away
                if(i == 0 && Styles.AUTO_CONSUME_FREE_TRIAL)
                {
                    j = -1 + arraylist.size();
                    while(j >= 0)
                    {
                        try
                        {
                            if(arraylist.get(j).type == 1)
                            {
                                LicenseEntry licenseentry = arraylist.get(j);
                                String s4 = licenseentry.licenseLimits;
                                String s2 = "0";
                                String s3;
                                if(s4.indexOf("/") >= 0)
                                {
                                    s3 = s4.substring(0, s4.indexOf("/"));
                                    s2 = s4.substring(s4.indexOf("/") + 1);
                                } else
                                {
                                    s3 = s4;
                                }
                                activateLicense(licenseentry.licenseCode, Integer.parseInt(s3), Integer.parseInt(s2), licenseentry.type);
                                arraylist.remove(j);
                            }
                        }
                        catch(Exception exception) { }
                        j--;
                    }
                }
                licenseItems.addAll(arraylist);
                arraylist.clear();
                if(flag)
                    AppSettings.getInstance().putString("OPT", MsisdnEncoder.encode(parsedResponse));
            }
        }
        return flag1;
    }

    public boolean importOptionalItems(String s, boolean flag)
    {
        boolean flag1 = false;
        if(s.length() > 0)
        {
            ArrayList<LicenseEntry> arraylist = new ArrayList<LicenseEntry>();
            boolean flag2 = parseLicenseString(s, arraylist, "", "", null);
            flag1 = flag2;
            if(flag1)
            {
                int i = -1 + licenseItems.size();
                do
                {
                    if(i < 0)
                        break;
                    if(licenseItems.get(i).type == 10)
                        licenseItems.remove(i);
                    i--;
                } while(true);
                licenseItems.addAll(arraylist);
                arraylist.clear();
                if(flag)
                    AppSettings.getInstance().putString("OPTR", MsisdnEncoder.encode(parsedResponse));
            }
        }
        return flag1;
    }

}
