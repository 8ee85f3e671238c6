/*
 * Supplies the English and Hindi help text for four situations: still on a call, already paid,
 * shared a code or password, and installed an app. Callers pass the same path number and language
 * flag to title and steps, and get a matching heading and advice because every array lists the
 * situations in the same order. Paths outside the range are clamped rather than rejected, and no
 * state is kept between calls.
 */
package in.valranix.app;

final class InterventionGuide {
    /**
     * Path 0 is still on the call, 1 already paid, 2 shared a code or password and 3 installed an
     * app, the same order steps uses.
     */
    static String title(int path, boolean hindi) {
        // The order here must match hi and both arrays in steps, or a heading would be paired with
        // advice for a different situation.
        final String[] en = {
                "Still on the call",
                "I already paid",
                "I shared a code or password",
                "I installed an app"
        };
        // Hindi entries for the same paths in the same order; keep exactly four, since the clamp
        // below assumes indices 0 to 3.
        final String[] hi = {
                "अभी कॉल पर हूँ",
                "मैं पैसे भेज चुका/चुकी हूँ",
                "मैंने कोड या पासवर्ड बताया",
                "मैंने कोई ऐप इंस्टॉल किया"
        };
        // The flag picks the language array and the path is clamped into 0..3, so -2 becomes 0 and
        // 9 becomes 3 instead of throwing ArrayIndexOutOfBoundsException.
        return (hindi ? hi : en)[Math.max(0, Math.min(3, path))];
    }

    /**
     * Returns all the advice for a path as one string, with numbered steps separated by a blank
     * line made of two newline characters.
     */
    static String steps(int path, boolean hindi) {
        final String[] en = {
                "1. Pause. You can end the conversation without the caller's permission. Do not approve a payment or disclose a secret under pressure.\n\n2. Use End phone call now where supported. For WhatsApp/video calls, return to that app and use its End button.\n\n3. Call someone through a number you already know. Independently check the claim before acting. A familiar name or voice is not identity proof.",
                "1. Contact your bank/payment provider immediately using its app or a number from a genuine bank card or statement. Tell them what happened and ask about protecting the account and reporting the transaction.\n\n2. For financial cyber fraud in India, call 1930 and report through cybercrime.gov.in. Use another trusted phone if this device may be compromised.\n\n3. Keep transaction references, times and relevant messages. Do not pay an upfront recovery fee. Reporting does not guarantee that money will be returned.",
                "1. Stop sharing further codes or passwords. Identify which account or action the code was for; an ordinary delivery code has a different purpose from a bank or login OTP.\n\n2. If it involved banking or payment access, contact the bank promptly through a known route. For account access, open the service independently, change the affected password and review active sessions and recovery details. Use another trusted device if needed.\n\n3. Check for unauthorized activity. For financial cyber fraud, use 1930 and the official reporting portal. You do not need to type the actual code or password into this app.",
                "1. If you suspect a malicious app or remote control, disconnect this phone's mobile data and Wi-Fi. Use another trusted phone to contact your bank or a trusted person. Do not enter banking credentials on the suspect device.\n\n2. Ask trusted technical support to review the app and its access, including accessibility, notification and device-admin settings. Do not follow further instructions from the caller or assume uninstalling alone fixes the device.\n\n3. Preserve relevant messages and transaction details when safe. From a trusted device, review affected accounts and passwords. This app has not scanned or cleaned your phone."
        };
        // Each Hindi text keeps the same three numbered steps as its English counterpart.
        final String[] hi = {
                "1. रुकें। कॉल करने वाले की अनुमति के बिना भी बातचीत खत्म कर सकते हैं। दबाव में भुगतान मंजूर न करें और कोई गोपनीय जानकारी न दें।\n\n2. जहाँ संभव हो, ‘फोन कॉल अभी समाप्त करें’ दबाएँ। WhatsApp या वीडियो कॉल के लिए उसी ऐप में जाकर कॉल समाप्त करें।\n\n3. अपने पहले से परिचित नंबर पर किसी भरोसेमंद व्यक्ति को कॉल करें। कोई कदम उठाने से पहले बात की स्वतंत्र पुष्टि करें। परिचित नाम या आवाज़ पहचान का प्रमाण नहीं है।",
                "1. तुरंत अपने बैंक या भुगतान सेवा से उसके ऐप या असली बैंक कार्ड/स्टेटमेंट पर दिए नंबर से संपर्क करें। घटना बताएँ और खाते की सुरक्षा व लेनदेन की शिकायत के बारे में पूछें।\n\n2. भारत में वित्तीय साइबर धोखाधड़ी के लिए 1930 पर कॉल करें और cybercrime.gov.in पर रिपोर्ट करें। इस फोन पर संदेह हो तो दूसरा भरोसेमंद फोन इस्तेमाल करें।\n\n3. लेनदेन का संदर्भ नंबर, समय और संबंधित संदेश संभालें। पैसे वापस दिलाने के नाम पर अग्रिम फीस न दें। रिपोर्ट करने से पैसे वापस मिलने की गारंटी नहीं है।",
                "1. आगे कोई कोड या पासवर्ड न बताएँ। जानें कि कोड किस खाते या काम के लिए था। सामान्य डिलीवरी कोड का उद्देश्य बैंक या लॉगिन OTP से अलग होता है।\n\n2. बैंक या भुगतान की जानकारी दी हो तो परिचित माध्यम से तुरंत बैंक से संपर्क करें। दूसरे खाते के लिए सेवा का ऐप खुद खोलें, प्रभावित पासवर्ड बदलें और लॉगिन सत्र व रिकवरी जानकारी जाँचें। ज़रूरत हो तो दूसरा भरोसेमंद उपकरण लें।\n\n3. अनधिकृत गतिविधि जाँचें। वित्तीय साइबर धोखाधड़ी हो तो 1930 और आधिकारिक पोर्टल पर रिपोर्ट करें। असली कोड या पासवर्ड इस ऐप में लिखने की ज़रूरत नहीं है।",
                "1. नुकसानदेह ऐप या रिमोट कंट्रोल का संदेह हो तो इस फोन का मोबाइल डेटा और Wi-Fi बंद करें। बैंक या भरोसेमंद व्यक्ति से बात करने के लिए दूसरा भरोसेमंद फोन लें। संदिग्ध फोन पर बैंकिंग पासवर्ड न डालें।\n\n2. भरोसेमंद तकनीकी सहायता से ऐप की अनुमतियाँ जँचवाएँ, जिनमें accessibility, notification और device-admin सेटिंग शामिल हैं। कॉल करने वाले के और निर्देश न मानें। केवल ऐप हटाने से फोन सुरक्षित हो गया, ऐसा न मानें।\n\n3. सुरक्षित हो तो संबंधित संदेश और लेनदेन के विवरण संभालें। भरोसेमंद उपकरण से प्रभावित खाते व पासवर्ड जाँचें। इस ऐप ने आपके फोन की जाँच या सफाई नहीं की है।"
        };
        // Uses the same language choice and clamp as title, so one path and flag give a heading
        // and steps for the same situation.
        return (hindi ? hi : en)[Math.max(0, Math.min(3, path))];
    }
}
