/*
 * Builds the verdict text for a UPI check from raw input and whether the user expects to receive
 * money. Input starting with "upi:" goes through QrPreview.parse, and its flags choose the
 * message. Other input is tested against the same UPI ID pattern parse uses for pa. Anything else
 * gets a prompt for valid input.
 */
package in.valranix.app;

final class UpiSafetyAssessment {
    private UpiSafetyAssessment() {}

    static String assess(String raw, boolean expectingMoney) {
        String request = raw == null ? "" : raw.trim();
        if (request.isEmpty()) return "NEEDS INPUT • Enter a UPI ID or payment QR payload.";
        if (request.regionMatches(true, 0, "upi:", 0, 4)) {
            QrPreview qr = QrPreview.parse(request);
            // Checked first, so a rejected QR never reaches the payment messages.
            if (qr.malformed) {
                return "UNABLE TO CHECK • ScamHawk could not safely interpret this QR. Do not pay from an unreadable or unexpected QR.\n\n" + qr.summary;
            }
            // Tested before the plain payment case, so a payment request while expecting a refund
            // gets the STOP warning rather than the ordinary one.
            if (expectingMoney && qr.paymentRequest) {
                return "STOP • THIS QR REQUESTS A PAYMENT WHILE YOU EXPECT TO RECEIVE MONEY. Do not approve it to receive a refund.\n\n"
                        + qr.summary + "\n\nCheck your own UPI transaction history for incoming money. Never enter your UPI PIN to receive money.";
            }
            if (qr.paymentRequest) {
                return "PAYMENT REQUEST FOUND • This QR is asking you to send money. ScamHawk cannot determine whether the request is a scam.\n\n"
                        + qr.summary + "\n\nOnly continue if you intended to pay. Verify the bank-displayed beneficiary name, amount and purpose in your UPI app before authorizing.";
            }
            return "UNVERIFIED QR CONTENT • ScamHawk did not find a UPI payment request in the supported format. That does not prove the content or destination is safe.\n\n" + qr.summary;
        }
        // Matches the pa rule in QrPreview.parse, so an ID accepted here would also be accepted as
        // a QR payee.
        boolean recognizedFormat = request.matches("(?i)[A-Za-z0-9._-]{1,128}@[A-Za-z0-9.-]{1,64}");
        if (recognizedFormat) {
            // When money is expected, a bare ID gives no verdict either way and points to checking
            // one's own transaction history.
            if (expectingMoney) {
                return "NOT ENOUGH INFORMATION • This is neither a scam verdict nor a safety clearance. A UPI ID alone cannot show that money was sent or received, identify its owner, or reveal a refund request.\n\n"
                        + "Open your own UPI app and check transaction history for an actual incoming credit. Do not rely on a screenshot or message as proof. Never scan a QR, approve a collect request, or enter your UPI PIN to receive money.\n\n"
                        + "To assess what someone is asking you to do, check the full payment QR here or paste their message into ScamHawk's message scanner.";
            }
            return "NOT VERIFIED • The UPI ID format looks plausible, but ScamHawk has not checked if it is active, who owns it, or whether it has been reported. This is not a 'not scam' result.\n\n"
                    + "Before paying, check the beneficiary name shown inside your own UPI app and confirm the amount and reason through a contact method you already trust.";
        }
        return "UNABLE TO CHECK • Enter a UPI ID such as name@bank or a supported upi://pay QR payload. ScamHawk cannot verify a UPI ID's owner or fraud history.";
    }
}
