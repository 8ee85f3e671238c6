/*
 * Turns four numeric answers, the message text and an incomplete-image flag into a pause flag, an
 * uncertainty flag and one advice string, all fixed in the constructor. Payment QR previews parsed
 * from the text feed the rules: a payment request can trigger a pause, a malformed QR makes the
 * result uncertain, and each preview's summary is added to the advice.
 */
package in.valranix.app;

import java.util.List;

/** Evidence-based guidance; answers are context and never declare an incoming message safe. */
final class GuidedAssessment {
    final boolean pause;
    final boolean uncertain;
    final String advice;

    GuidedAssessment(int intention, int contact, int money, int identity, String text,
                     boolean incompleteImage) {
        List<QrPreview> qr = QrPreview.paymentPreviewsIn(text);
        boolean paymentRequest = qr.stream().anyMatch(q -> q.paymentRequest);
        boolean unreadableOrInvalidQr = qr.stream().anyMatch(q -> q.malformed);
        // Worked case: intention 1, money 0, and text holding a payment-request QR gives pause
        // true. Contact 1 with money 2 also pauses, whatever the other answers are.
        pause = (intention == 1 && (money == 1 || paymentRequest))
            || (contact == 1 && money == 2);
        // An answer of 0 counts as unknown. An identity answer other than 2 is enough for
        // uncertainty, even when every other answer is known and no QR is malformed.
        uncertain = incompleteImage || intention == 0 || contact == 0 || money == 0
            || identity != 2 || unreadableOrInvalidQr;
        StringBuilder guidance = new StringBuilder();
        // This repeats the first pause clause, so this paragraph appears exactly when that clause
        // causes a pause.
        if (intention == 1 && (money == 1 || paymentRequest)) {
            guidance.append("You expect incoming money, but the requested payment approval or payment ")
                .append("QR can authorize money leaving your account. Check the actual credit in your ")
                .append("own bank app before acting.\n\n");
        }
        if (contact == 1 && money == 2) {
            guidance.append("Someone contacted you and asked for a code or secret. Keep passwords, ")
                .append("banking OTPs, CVV and account-registration codes private. An ordinary delivery ")
                .append("handover code needs shipment and code-purpose verification.\n\n");
        }
        if (money == 3) {
            guidance.append("Verify app installation or access requests with the service independently. ")
                .append("Reading this message cannot establish what an app will do.\n\n");
        }
        if (incompleteImage) {
            guidance.append("The image reading was incomplete or uncertain. Missing text or QR details ")
                .append("cannot be treated as safe. Recheck against the original or use a clearer image.\n\n");
        }
        if (identity != 2) {
            guidance.append("Verify through a number or app you already know, independently of this message. ")
                .append("A caller name or supplied contact is not identity proof.\n\n");
        }
        if (intention == 0 || contact == 0 || money == 0) {
            guidance.append("Some context is unknown. Establish who contacted you, what they want and ")
                .append("whether you intended the action before proceeding.\n\n");
        }
        // Every preview summary is appended in parse order, whether or not it affected a flag.
        for (QrPreview p : qr) guidance.append(p.summary).append("\n\n");
        // This closing sentence is always appended, so the advice is never empty.
        guidance.append("Your answers add context; they do not prove the sender or payment destination is genuine.");
        advice = guidance.toString();
    }
}
