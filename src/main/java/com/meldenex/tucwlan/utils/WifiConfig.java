/*
 * Turns a JSON configuration into an enterprise Wi-Fi setup and installs it, using network
 * suggestions on API 29 and above and saved WifiConfiguration entries below that. Callers first
 * run build(), which parses the JSON, loads the CA certificate from the ca.pem asset and stores
 * the result in static fields. apply() then reads those fields, so both must run in the same
 * process and on the same side of the API split. getConfigurationStatus() reports what is set up
 * as a ConfigurationResponse, either by rebuilding from the JSON saved after a successful apply or
 * by scanning the saved networks. getCheckURL() separately pulls one URL field out of the JSON.
 */
package com.meldenex.tucwlan.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.meldenex.tucwlan.R;
import com.meldenex.tucwlan.model.ConfigurationResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * All state is static and shared by every caller, so a later successful build() replaces what an
 * earlier one stored, and apply() acts on the latest successful build.
 */
public class WifiConfig {

    //Android >= 10
    private static WifiEnterpriseConfig lastEnterpriseConfig;
    /**
     * Set only after a successful build on API 29 and above; applyConfig_API_29 writes it to the
     * "wifi_json" preference once the suggestion is accepted.
     */
    private static String lastConfigJSON;

    //Android < 10
    private static int lastAddedWifi = -1;
    /**
     * Holds the last successful build for API 28 and below. lastAddedWifi stays -1 until
     * addNetwork or updateNetwork returns an id.
     */
    private static WifiConfiguration lastWifi;

    /**
     * Returns true only when the JSON has "type" equal to "wifi_config" and the version-specific
     * builder succeeds. Malformed JSON, a missing type or any other type gives false, and the
     * static state is left as it was.
     */
    public static boolean build( @NonNull String configJSON, @NonNull Context context) {
        boolean status = false;
        try {
            Log.d("WifiConfig.build()","Build Wifi Config");

            JSONObject object = new JSONObject(configJSON);
            if(object.has("type")){
                String type = object.getString("type");
                if(type.equals("wifi_config")) {

                    // SDK_INT > P is the same split as the >= Q test in apply(), so apply()
                    // reads the field this branch filled. Changing one threshold without the other
                    // would leave apply() with a null field.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        Log.d("build_for_API_29()", "Build Wifi Config for Android 10");
                        status = buildConfig_API_29(object, context);
                        // The raw JSON is kept only after success, so a failed build never
                        // replaces the text that apply later saves.
                        if (status) lastConfigJSON = configJSON;
                    }else{
                        Log.d("build_for_API_28()","Build Wifi Config for Android 9 and less");
                        // This path leaves lastConfigJSON untouched, so only lastWifi carries the
                        // build forward to apply().
                        status = buildConfig_API_28(object, context);
                    }
                }

            }

        } catch (Exception e) {
            Log.e("WifiConfig.build()","Exception",e);
        }

        return status;
    }

    /**
     * Must follow a successful build(). If nothing was built, the chosen path finds its field null
     * and returns false.
     */
    public static boolean apply(Context context){

        // Q is API 29, so this split agrees with the SDK_INT > P tests in build() and
        // getConfigurationStatus().
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d("apply_Android_10()", "Apply Wifi Config for Android 10");
            return applyConfig_API_29(context);
        }else{
            Log.d("apply_Android_9()","Apply Wifi Config for Android 8 and less");
            return applyConfig_API_22(context);
        }

    }


    //Android 10 (API>=29)
    private static boolean buildConfig_API_29(JSONObject json,Context context) {
        // Builds only the enterprise part. The SSID is fixed later in applyConfig_API_29, so this
        // path reads no "ssid" key.
        try {
            // "phase2" and "anonymousIdentity" may be JSON null. The other keys are required, and
            // a missing one throws, so the method returns false. lastEnterpriseConfig then keeps
            // whatever an earlier build stored.
            lastEnterpriseConfig = createWifiEnterpriseConfig(
                    json.getString("password"),
                    json.getString("eapMethod"),
                    json.isNull("phase2") ? null : json.getString("phase2"),
                    json.getString("identity"),
                    json.isNull("anonymousIdentity") ? null : json.getString("anonymousIdentity"),
                    json.getString("subjectMatch"),
                    getCertificate(context));
            return true;
        } catch (Exception e) {
            Log.e("buildConfig_API_29", "Exception", e);
            return false;
        }
    }

    /**
     * On API 29 and above, re-creates the enterprise config from the saved "wifi_json" preference.
     * The default "{}" has no "type", so before any successful apply the result is null. Below
     * that, it needs Wi-Fi on and ACCESS_FINE_LOCATION granted, and returns null otherwise or when
     * no saved network matches.
     */
    public static ConfigurationResponse getConfigurationStatus(Context context){
        ConfigurationResponse response = null;

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            String json = Helper.ReadConfigPreferences(context, "wifi_json", "{}");
            try{

                Gson gson = new Gson();
                JSONObject object = new JSONObject(json);

                if(object.has("type")){
                    String type = object.getString("type");
                    if(type.equals("wifi_config")) {
                        // The report describes this freshly rebuilt object, not anything read back
                        // from the platform, and the rebuild loads ca.pem again.
                        WifiEnterpriseConfig config = createWifiEnterpriseConfig(
                                object.getString("password"),
                                object.getString("eapMethod"),
                                object.isNull("phase2") ? null : object.getString("phase2"),
                                object.getString("identity"),
                                object.isNull("anonymousIdentity") ? null : object.getString("anonymousIdentity"),
                                object.getString("subjectMatch"),
                                getCertificate(context));
                        response = extractResponse(config, context);
                    }

                }

            }catch (Exception exception){
                Log.e("getConfigurationStatus","Exception",exception);
            }
        }else{
            Log.d("build_for_API_28()","Build Wifi Config for Android 9 and less");
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A null manager or disabled Wi-Fi leaves response null.
            if (wifiManager != null && wifiManager.isWifiEnabled()) {

                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return response;
                }
                // Saved SSIDs carry surrounding quotes, as createWifiConfiguration writes them,
                // hence the quoted literal. The first match with a valid id is reported.
                for (WifiConfiguration wifiConfiguration : wifiManager.getConfiguredNetworks()) {
                    if ("\"eduroam\"".equals(wifiConfiguration.SSID) && wifiConfiguration.networkId != -1) {
                        response = extractResponse(wifiConfiguration, context);
                        break;
                    }
                }

            }
        }

        return response;
    }

    //ANDROID 9 AND LESS
    private static boolean buildConfig_API_28(JSONObject json,Context context) {
        // Unlike the API 29 path, this one needs an "ssid" key, since the SSID is part of the
        // saved WifiConfiguration.
        try {
            lastWifi = createWifiConfiguration(
                    json.getString("ssid"),
                    json.getString("password"),
                    json.getString("eapMethod"),
                    json.isNull("phase2") ? null : json.getString("phase2"),
                    json.getString("identity"),
                    json.isNull("anonymousIdentity") ? null : json.getString("anonymousIdentity"),
                    json.getString("subjectMatch"),
                    getCertificate(context));


            return true;
        } catch (Exception e) {
            Log.e("buildConfig_API_28", "Exception", e);
            return false;
        }
    }


    /**
     * Summarises a saved network into display strings for each field of ConfigurationResponse:
     * SSID with cipher, trimmed user name, anonymous identity, EAP text, CA certificate status and
     * subject-match status.
     */
    private static ConfigurationResponse extractResponse(WifiConfiguration wifiConfiguration, Context context) {
        //SSID
        ConfigurationResponse response = new ConfigurationResponse();
        String ssid = wifiConfiguration.SSID;
        // allowedGroupCiphers is a BitSet whose toString() looks like "{2, 3}", and bits 2 and 3
        // are the TKIP and CCMP constants. A comma means more than one bit. So {3} gives " with
        // CCMP", {2, 3} gives " with mixed mode", and an empty set adds nothing.
        if (wifiConfiguration.allowedGroupCiphers.toString().contains(",")) {
            ssid += " with mixed mode";
        } else if (wifiConfiguration.allowedGroupCiphers.toString().contains("2")) {
            ssid += " with TKIP";
        } else if (wifiConfiguration.allowedGroupCiphers.toString().contains("3")) {
            ssid += " with CCMP";
        }
        response.setSsid(ssid);

        //Username
        String username = wifiConfiguration.enterpriseConfig.getIdentity();
        if (username == null || username.isEmpty()) {
            username = "unavailable";
        } else {
            // The name is cut only when it contains '@': "ab-12@host" becomes "ab-12" and then
            // "ab". A name without '@' is kept whole even if it has a '-'.
            if (username.contains("@")) {
                username = username.substring(0, username.indexOf('@'));
                if (username.contains("-"))
                    username = username.substring(0, username.indexOf('-'));
            }
        }
        response.setIdentity(username);

        //Anon Identity
        String anon_identity = "not_set";
        // An empty value stays "not_set". A value other than the expected resource string is
        // wrapped in the old-configuration message with the value inserted.
        if (wifiConfiguration.enterpriseConfig.getAnonymousIdentity().length() > 0) {
            anon_identity = wifiConfiguration.enterpriseConfig.getAnonymousIdentity();
            if (!anon_identity.equals(context.getString(R.string.edurom_anonymous_identity))) {
                anon_identity = context.getString(R.string.edurom_error_old_configuration, anon_identity);
            }
        }
        response.setAnonymousIdentity(anon_identity);

        //EAP Method
        String eap = "";
        // TLS gets no phase-2 suffix. For the other methods the suffix follows, so PEAP with
        // MSCHAPV2 gives "PEAP with Phase2: MSCHAPv2".
        if (wifiConfiguration.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.PEAP)
            eap = "PEAP with ";
        else if (wifiConfiguration.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.PWD) {
            eap = "PWD with ";
        } else if (wifiConfiguration.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.TLS) {
            eap = "TLS";
        } else if (wifiConfiguration.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.TTLS) {
            eap = "TTLS with ";
        } else {
            eap = "Error";
        }
        if (wifiConfiguration.enterpriseConfig.getEapMethod() != WifiEnterpriseConfig.Eap.TLS) {
            // Only MSCHAPV2, GTC and PAP are named. NONE and MSCHAP, which the build path can
            // produce, read "Phase2 Missing".
            if (wifiConfiguration.enterpriseConfig.getPhase2Method() == WifiEnterpriseConfig.Phase2.MSCHAPV2)
                eap += "Phase2: MSCHAPv2";
            else if (wifiConfiguration.enterpriseConfig.getPhase2Method() == WifiEnterpriseConfig.Phase2.GTC)
                eap += "Phase2: GTC";
            else if (wifiConfiguration.enterpriseConfig.getPhase2Method() == WifiEnterpriseConfig.Phase2.PAP)
                eap += "Phase2: PAP";
            else
                eap += "Phase2 Missing";
        }
        response.setEapMethod(eap);

        //Certificate
        Map<String, String> variablesMap = new HashMap<>();
        // The CA certificate is not read through a getter. Instead, toString() of the enterprise
        // config is split into lines and each line into space-separated tokens, with the first
        // token as key and the second as value. A line "ca_cert abc def" stores "abc", a one-token
        // line stores null, and a repeated key keeps its last value.
        String[] variables = wifiConfiguration.enterpriseConfig.toString().split(String.valueOf('\n'));
        for (String variable : variables) {
            String[] property = variable.split(String.valueOf(' '));
            if (property.length >= 1)
                variablesMap.put(property[0], (property.length >= 2) ? property[1] : null);

        }
        String ca_cert = variablesMap.get("ca_cert");
        String certificate_status = "OK";

        // A missing ca_cert key yields the not-found resource. Otherwise the value must contain
        // each listed substring to count as "OK".
        if (ca_cert == null) {
            certificate_status = context.getString(R.string.tickline_subtext_ca_cert_certificate_not_found);
        } else {
            if (ca_cert.contains("PEAP") &&
                    ca_cert.contains("eduroam") &&
                    ca_cert.contains("EAPIEEE8021X") &&
                    ca_cert.contains("PEAP")) {
                certificate_status = "OK";
            } else {
                certificate_status = context.getString(R.string.tickline_subtext_ca_cert_certificate_wrong);
            }


        }
        response.setCertificateStatus(certificate_status);

        //Certificate SUBJECT
        String cert_subject = null;
        // API 23 and above read the alternate subject match, which is what the builders set there.
        // Only emptiness is checked, so any non-empty value reports "OK".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            cert_subject = wifiConfiguration.enterpriseConfig.getAltSubjectMatch();
        else
            cert_subject = wifiConfiguration.enterpriseConfig.getSubjectMatch();

        if (cert_subject == null || cert_subject.length() <= 0)
            cert_subject = context.getString(R.string.missing);
        else
            cert_subject = "OK";
        response.setSubjectMatch(cert_subject);

        return response;
    }


    /**
     * Same summary for an enterprise config alone, as used on API 29 and above. There is no SSID
     * or cipher set to read, so the SSID is left null, and the other fields follow the rules of
     * the overload above.
     */
    private static ConfigurationResponse extractResponse(WifiEnterpriseConfig wifiEnterpriseConfig, Context context) {
        ConfigurationResponse response = new ConfigurationResponse();

        //SSID
        response.setSsid(null);

        //Username
        String username = wifiEnterpriseConfig.getIdentity();
        if (username == null || username.isEmpty()) {
            username = "unavailable";
        } else {
            if (username.contains("@")) {
                username = username.substring(0, username.indexOf('@'));
                if (username.contains("-"))
                    username = username.substring(0, username.indexOf('-'));
            }
        }
        response.setIdentity(username);

        //Anon Identity
        String anon_identity = "not_set";
        if (wifiEnterpriseConfig.getAnonymousIdentity().length() > 0) {
            anon_identity = wifiEnterpriseConfig.getAnonymousIdentity();
            if (!anon_identity.equals(context.getString(R.string.edurom_anonymous_identity))) {
                anon_identity = context.getString(R.string.edurom_error_old_configuration, anon_identity);
            }
        }
        response.setAnonymousIdentity(anon_identity);

        //EAP Method
        String eap = "";
        if (wifiEnterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.PEAP)
            eap = "PEAP with ";
        else if (wifiEnterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.PWD) {
            eap = "PWD with ";
        } else if (wifiEnterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.TLS) {
            eap = "TLS";
        } else if (wifiEnterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.TTLS) {
            eap = "TTLS with ";
        } else {
            eap = "Error";
        }
        if (wifiEnterpriseConfig.getEapMethod() != WifiEnterpriseConfig.Eap.TLS) {
            if (wifiEnterpriseConfig.getPhase2Method() == WifiEnterpriseConfig.Phase2.MSCHAPV2)
                eap += "Phase2: MSCHAPv2";
            else if (wifiEnterpriseConfig.getPhase2Method() == WifiEnterpriseConfig.Phase2.GTC)
                eap += "Phase2: GTC";
            else if (wifiEnterpriseConfig.getPhase2Method() == WifiEnterpriseConfig.Phase2.PAP)
                eap += "Phase2: PAP";
            else
                eap += "Phase2 Missing";
        }
        response.setEapMethod(eap);

        //Certificate
        Map<String, String> variablesMap = new HashMap<>();
        String[] variables = wifiEnterpriseConfig.toString().split(String.valueOf('\n'));
        for (String variable : variables) {
            String[] property = variable.split(String.valueOf(' '));
            if (property.length >= 1)
                variablesMap.put(property[0], (property.length >= 2) ? property[1] : null);

        }
        String ca_cert = variablesMap.get("ca_cert");
        String certificate_status = "OK";

        if (ca_cert == null) {
            certificate_status = context.getString(R.string.tickline_subtext_ca_cert_certificate_not_found);
        } else {
            if (ca_cert.contains("PEAP") &&
                    ca_cert.contains("eduroam") &&
                    ca_cert.contains("EAPIEEE8021X") &&
                    ca_cert.contains("PEAP")) {
                certificate_status = "OK";
            } else {
                certificate_status = context.getString(R.string.tickline_subtext_ca_cert_certificate_wrong);
            }


        }
        response.setCertificateStatus(certificate_status);

        //Certificate SUBJECT
        String cert_subject = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            cert_subject = wifiEnterpriseConfig.getAltSubjectMatch();
        else
            cert_subject = wifiEnterpriseConfig.getSubjectMatch();

        if (cert_subject == null || cert_subject.length() <= 0)
            cert_subject = context.getString(R.string.missing);
        else
            cert_subject = "OK";
        response.setSubjectMatch(cert_subject);

        return response;
    }

    /**
     * Wraps the last built enterprise config in a suggestion for the fixed SSID and hands it to
     * the platform. On success, the JSON is saved for getConfigurationStatus().
     */
    private static boolean applyConfig_API_29(Context context) {
        try {
            Log.e("applyConfig_API_29","Context: "+context);
            if (lastEnterpriseConfig == null) {
                return false;
            }

            WifiNetworkSuggestion suggestion = new WifiNetworkSuggestion.Builder()
                    .setSsid("eduroam")
                    .setWpa2EnterpriseConfig(lastEnterpriseConfig)
                    .build();
            Log.e("applyConfig_API_29","Added Suggestion: "+suggestion);

            List<WifiNetworkSuggestion> list = new ArrayList<>();
            list.add(suggestion);

            WifiManager wifiManager =  (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The status starts at the success code and changes only through
            // addNetworkSuggestions, so with no WifiManager the success branch runs.
            int status = WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;

            if (wifiManager != null)
                status = wifiManager.addNetworkSuggestions(list);

            if(status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS){
                // The preference is written only when the add succeeds: the configuration JSON
                // that build() was given, which getConfigurationStatus() later reads back.
                Helper.SaveConfigInPreferences(context,"wifi_json",lastConfigJSON);

                return true;
            }else {
                // On a duplicate, the existing suggestion is removed and the whole method runs
                // again to re-add it. This repeats until an add succeeds, a removal fails or
                // another status comes back.
                if(status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE){
                    //Try removing older (if present) and applying new config.
                    Log.e("applyConfig_API_29","Removing Suggestion: "+suggestion);
                    // The same list is passed, so the removal targets a suggestion equal to the
                    // one just built.
                    int remove_status = wifiManager.removeNetworkSuggestions(list);
                    Log.e("applyConfig_API_29","Status_code: "+remove_status);

                    if(remove_status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS){
                        Log.e("applyConfig_API_29","Suggestion Removed!");
                        return applyConfig_API_29(context);
                    }else
                        Log.e("applyConfig_API_29","Error in removing: One or more of the network suggestions removed does not exist in platform's database.");

                }
                return false;
            }

        } catch (Exception e) {
            Log.e("applyConfig_API_29", "Exception", e);
            return false;
        }
    }

    /**
     * Adds or updates the last built WifiConfiguration, records it in shared preferences, enables
     * it and persists the network list. Returns true only if enableNetwork and saveConfiguration
     * both succeed.
     */
    private static boolean applyConfig_API_22(Context context) {
        try {
            if (lastWifi == null) {
                return false;
            }

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Helper.enableWifi(context);

            boolean status = false;
            Log.d("applyConfig_API_22","addNetwork");
            if (wifiManager != null) {
                // A -1 from addNetwork leads to an update of the saved network instead.
                lastAddedWifi = wifiManager.addNetwork(lastWifi);
                if (lastAddedWifi == -1) {
                    Log.d("applyConfig_API_22","updating old eduroam");
                    // The update needs the id of the saved network with the same SSID.
                    for (WifiConfiguration configured : wifiManager.getConfiguredNetworks()) {
                        // If several saved networks share the SSID, the last one in the list
                        // supplies the id.
                        if (lastWifi.SSID.equals(configured.SSID)) lastWifi.networkId = configured.networkId;
                    }
                    lastAddedWifi = wifiManager.updateNetwork(lastWifi);
                }
                // Still -1 after the update means neither call produced an id, so nothing is
                // written to preferences.
                if (lastAddedWifi == -1) {
                    return false;
                }

                Log.d("applyConfig_API_22","Added network");
                // The stored values are the config's toString() and the network id as text.
                Helper.saveSharedPreferences(context,"config",String.valueOf(lastWifi));
                Helper.saveSharedPreferences(context,"lastAddedWifi",String.valueOf(lastAddedWifi));

                // Passing false leaves the other saved networks enabled. The id comes from the add
                // or update above.
                if(wifiManager.enableNetwork(lastAddedWifi, false)) {
                    if(wifiManager.saveConfiguration())
                        status = true;
                }
            }
            return status;
        } catch (Exception e) {
            Log.e("applyConfig_API_22","Exception",e);
            return false;
        }
    }


    //Help methods

    private static WifiEnterpriseConfig createWifiEnterpriseConfig(
            String password,
            String eap,
            String phase2,
            String identity,
            String anonymousIdentity,
            String subjectMatch,
            X509Certificate[] certificates
    ){
        // A null phase2 becomes Phase2.NONE, and null identities become empty strings. An unknown
        // EAP or phase2 name throws IllegalArgumentException, which the build methods turn into
        // false. The subject match gets a "DNS:" prefix, so "srv" becomes "DNS:srv".
        int phase = phase2 == null ? WifiEnterpriseConfig.Phase2.NONE : getPhase2(phase2);
        String identityStr = identity == null ? "" : identity;
        String anonIdentity = anonymousIdentity == null ? "" : anonymousIdentity;

        WifiEnterpriseConfig config = new WifiEnterpriseConfig();

        config.setPassword(password);
        config.setEapMethod(getEapMethod(eap));
        config.setPhase2Method(phase);
        config.setIdentity(identityStr);
        config.setAnonymousIdentity(anonIdentity);

        // Restrict the server certificate name, then add the self-signed root as CA certificate
        config.setAltSubjectMatch("DNS:" + subjectMatch);

        // Only self-signed certificates are set as CA, and a later one replaces an earlier one. A
        // null entry from getCertificate throws here. If no certificate qualifies,
        // getCaCertificate() returns null and the log line below throws. Either way the caller
        // returns false.
        for (X509Certificate certificate: certificates) {
            if (certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())) {
                Log.d("createEapConfig", "Adding CA certificate " + certificate.getSubjectX500Principal().getName());

                // Assign ca cert to enterpriseConfig
                config.setCaCertificate(certificate);
            }
        }
        Log.d("createEapConfig", config.getCaCertificate().getSubjectX500Principal().toString());
        return config;
    }


    private static WifiConfiguration createWifiConfiguration(
            String ssid,
            String password,
            String eap,
            String phase2,
            String identity,
            String anonymousIdentity,
            String subjectMatch,
            X509Certificate[] certificates
    ) {
        WifiConfiguration config = new WifiConfiguration();

        // Specify ssid and security, which must be WPA Enterprise
        config.SSID = "\"" + ssid + "\"";
        // Both WPA_EAP and IEEE8021X are set. The SSID above is wrapped in quotes because saved
        // SSIDs are stored in that quoted form.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

        // Null handling matches createWifiEnterpriseConfig.
        int phase = (phase2 == null) ? WifiEnterpriseConfig.Phase2.NONE : getPhase2(phase2);
        String identityStr = (identity == null) ? "" : identity;
        String anonIdentity = (anonymousIdentity == null) ? "" : anonymousIdentity;

        // Specify eap method, phase2, identity, and anonymous identity



        config.enterpriseConfig.setPassword(password);
        config.enterpriseConfig.setEapMethod(getEapMethod(eap));
        config.enterpriseConfig.setPhase2Method(phase);
        config.enterpriseConfig.setIdentity(identityStr);
        config.enterpriseConfig.setAnonymousIdentity(anonIdentity);

        // Restrict the server certificate name, then add the self-signed root as CA certificate
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 and above use the "DNS:" prefixed alternate subject match plus a fixed domain
            // suffix. Older versions fall back to the plain subject match with the bare name.
            config.enterpriseConfig.setAltSubjectMatch("DNS:" + subjectMatch);
            config.enterpriseConfig.setDomainSuffixMatch("university.example");
        } else
            config.enterpriseConfig.setSubjectMatch(subjectMatch);

        // Same CA selection and failure cases as in createWifiEnterpriseConfig.
        for (X509Certificate certificate: certificates) {
            if (certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())) {
                Log.d("createEapConfig", "Adding CA certificate " + certificate.getSubjectX500Principal().getName());

                // Assign ca cert to enterpriseConfig
                config.enterpriseConfig.setCaCertificate(certificate);
            }
        }
        Log.d("createEapConfig", config.enterpriseConfig.getCaCertificate().getSubjectX500Principal().toString());
        return config;
    }

    /**
     * Always returns an array of one element. If the factory, the ca.pem asset or parsing fails,
     * the error is logged and the element stays null, so the failure shows up later in the config
     * builders.
     */
    private static X509Certificate[] getCertificate(Context context) {
        X509Certificate[] certificates = new X509Certificate[1];
        AssetManager am = context.getAssets();
        InputStream caInput = null;
        CertificateFactory cf = null;
        try {
            // Getting the factory can fail on its own. In that case cf stays null, and the next
            // block stores null instead of parsing.
            cf = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        try {
            caInput = am.open("ca.pem");
            certificates[0] = cf != null ? (X509Certificate) cf.generateCertificate(caInput) : null;
        } catch (IOException ioe) {
            Log.e("buildWifiConfig", "Can't open certificate", ioe);
        } catch (CertificateException ce) {
            Log.e("buildWifiConfig", "Can't read or process certificate", ce);
        } catch (Throwable t) {
            Log.e("buildWifiConfig", "Unexpected error", t);
        } finally {
            try {
                if (caInput != null) {
                    caInput.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return certificates;
    }

    /**
     * Returns the "deploy_status" string, or null when the key is absent or the JSON can't be
     * parsed, since every exception is swallowed.
     */
    public static String getCheckURL(String configJSON){
        String url = null;
        try{
            JSONObject object = new JSONObject(configJSON);

            if(object.has("deploy_status"))
                url = object.getString("deploy_status");
        }catch (Exception exception){}
        return url;
    }

    // Helper method to return EAP Method as int
    private static int getEapMethod(String eap) {
        // Case-insensitive, so "peap" maps to PEAP. PWD and any other name throw, which makes the
        // enclosing build report false.
        if ("TLS".equalsIgnoreCase(eap))
            return WifiEnterpriseConfig.Eap.TLS;
        else if ("TTLS".equalsIgnoreCase(eap))
            return WifiEnterpriseConfig.Eap.TTLS;
        else if ("PEAP".equalsIgnoreCase(eap))
            return WifiEnterpriseConfig.Eap.PEAP;
        else
            throw new IllegalArgumentException("EAP method must be one of TLS, TTLS, or PEAP");
    }

    // Helper method to return PHASE2 as int
    private static int getPhase2(String phase2) {
        // Callers map null to NONE before calling, so only non-null names reach here. "mschapv2"
        // maps to MSCHAPV2, and anything unknown throws.
        if ("PAP".equalsIgnoreCase(phase2))
            return WifiEnterpriseConfig.Phase2.PAP;
        else if ("MSCHAP".equalsIgnoreCase(phase2))
            return WifiEnterpriseConfig.Phase2.MSCHAP;
        else if ("MSCHAPV2".equalsIgnoreCase(phase2))
            return WifiEnterpriseConfig.Phase2.MSCHAPV2;
        else if ("GTC".equalsIgnoreCase(phase2))
            return WifiEnterpriseConfig.Phase2.GTC;
        else
            throw new IllegalArgumentException("Phase2 must be one of PAP, MSCHAP, MSCHAPV2, or GTC");
    }
}
