package com.zensavel.mobile.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.app.abhibus.R;

import java.util.regex.Pattern;

/**
 * Card brand told from the leading digits of the number. cardName is the text looked for in the
 * gateway's pay type names; cvvLength is the length of the brand's security code.
 */
public enum CardType {
    VISA("Visa", "^4", 3, R.drawable.ic_card_visa),
    MASTERCARD("Master", "^(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720)", 3, R.drawable.ic_card_master),
    AMEX("Amex", "^3[47]", 4, R.drawable.ic_card_amex),
    DINERS("Diners", "^3(0[0-5]|[689])", 3, R.drawable.ic_card_diners),
    RUPAY("Rupay", "^(508[5-9]|6069(8[5-9]|9)|607|608[0-4]|608500|652(1[5-9]|[2-9])|653(0|1[0-4]))", 3, R.drawable.ic_card_rupay),
    MAESTRO("Maestro", "^(50|5[6-9]|6)", 3, R.drawable.ic_card_maestro),
    UNKNOWN("Unknown", "^$", 3, R.drawable.ic_card_unknown);

    public final String cardName;
    public final int cvvLength;
    private final Pattern prefix;
    private final int icon;

    CardType(String cardName, String prefix, int cvvLength, int icon) {
        this.cardName = cardName;
        this.prefix = Pattern.compile(prefix);
        this.cvvLength = cvvLength;
        this.icon = icon;
    }

    /**
     * Spaces and dashes in the number are ignored. RuPay ranges are tested before Maestro, whose
     * prefixes overlap them.
     */
    public static CardType fromCardNumber(String number) {
        String digits = number.replaceAll("[ -]", "");
        for (CardType type : values()) {
            if (type.prefix.matcher(digits).find()) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public Bitmap getBitmap(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), icon);
    }
}
