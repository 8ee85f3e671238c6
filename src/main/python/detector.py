"""On-phone text checks for scam warning signs in Indian messages.

analyze_json(text) returns the JSON that AnalysisClient.validate accepts: an integer risk_score
from 0 to 100, the risk_level of its band, and lists of categories, reasons and advice.
"""

import json
import re

# (category, weight, pattern, reason, advice); each category counts once.
RULES = [
    ("credential_request", 40,
     r"\b(otp|one[ -]?time[ -]?password|upi ?pin|\bpin\b|cvv|password|passcode|verification code)\b|ओटीपी|पिन|पासवर्ड",
     "Asks for an OTP, PIN, CVV or password.",
     "Never share an OTP, UPI PIN, CVV or password. Banks and officials never ask for them."),
    ("threat", 25,
     r"\b(arrest\w*|police|cbi|customs|court|legal action|warrant|fir|penalty|fine|suspend\w*|blocked|deactivat\w*|frozen|kyc)\b|गिरफ्तार|पुलिस|ब्लॉक|केवाईसी",
     "Uses threats such as arrest, a blocked account or a KYC deadline.",
     "Officials do not settle cases by phone or message. Hang up and check through an official number."),
    ("urgency", 15,
     r"\b(urgent|immediately|right now|(with)?in \d+ ?(minutes?|hours?|hrs?)|today only|last chance|expires? (today|soon)|act now)\b|तुरंत|जल्दी|अभी",
     "Pushes you to act immediately.",
     "Pause. Real requests can wait while you verify them."),
    ("payment_request", 20,
     r"\b(pay|payment|transfer|send money|refund|cashback|collect request|upi|qr code|scan (the|this) qr|processing fee|registration fee)\b|भुगतान|पैसे भेज|रिफंड",
     "Asks for a payment, a refund step or a UPI / QR action.",
     "Scanning a QR or entering your UPI PIN sends money; it never receives it."),
    ("link", 15,
     r"https?://|www\.|\b[a-z0-9-]+\.(xyz|top|click|link|info|online|site|in|com)/\S*|bit\.ly|tinyurl",
     "Contains a link.",
     "Do not open links from unexpected messages. Type the official address yourself."),
    ("remote_access", 30,
     r"\b(anydesk|teamviewer|quicksupport|rustdesk|screen ?shar\w*|remote access|install (this|the) app|download (this|the) app|\.apk)\b",
     "Asks you to install an app or share your screen.",
     "Do not install apps or share your screen on a stranger's request."),
    ("prize_or_job", 20,
     r"\b(won(?!['’]t)|winner|lottery|prize|reward|gift|lucky draw|work from home|part[ -]time job|earn (rs|₹|inr)?\s?\d+|per day|task based|investment|double your)\b|इनाम|लॉटरी",
     "Promises a prize, easy job income or returns.",
     "Unexpected prizes and easy jobs that need a fee or deposit are a common trap."),
]

DISCLAIMER = ("This is an automated text check. It can miss scams and flag genuine messages; "
              "a low score does not prove a message is safe.")


def level(score):
    return "CRITICAL" if score >= 80 else "HIGH" if score >= 60 else "MEDIUM" if score >= 30 else "LOW"


def analyze(text):
    lowered = (text or "").lower()
    categories, reasons, advice, score = [], [], [], 0
    for category, weight, pattern, reason, tip in RULES:
        if re.search(pattern, lowered):
            categories.append(category)
            reasons.append(reason)
            advice.append(tip)
            score += weight
    # Several signs together weigh more than their sum suggests.
    if len(categories) >= 3:
        score += 10
    score = min(score, 100)
    if not categories:
        advice.append("No common warning signs found. Still verify requests for money or codes independently.")
    return {
        "risk_score": score,
        "risk_level": level(score),
        "categories": categories,
        "reasons": reasons,
        "advice": advice,
        "disclaimer": DISCLAIMER,
    }


def analyze_json(text):
    return json.dumps(analyze(text), ensure_ascii=False)
