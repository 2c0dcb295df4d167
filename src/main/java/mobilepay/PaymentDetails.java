package mobilepay;

import android.content.Intent;

/**
 * What the host asked to be paid, read from the extras of the intent that started the activity.
 */
final class PaymentDetails {
    final String server;
    final String product;
    private final String noticeText;
    private final String noticeDetails;

    PaymentDetails(final Intent intent) {
        this.server = intent.getStringExtra("server");
        this.product = intent.getStringExtra("product");
        this.noticeText = intent.getStringExtra("notice_text");
        this.noticeDetails = intent.getStringExtra("notice_details");
    }

    String getNoticeText() {
        return noticeText;
    }

    String getNoticeDetails() {
        return noticeDetails;
    }
}
