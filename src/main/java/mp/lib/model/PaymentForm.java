package mp.lib.model;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * A form of the payment flow: named fields that are posted to the form's URL.
 */
public class PaymentForm {
    final Map<String, FormField> fields = new LinkedHashMap<String, FormField>();
    private final String url;

    public PaymentForm(final String formUrl) {
        this.url = formUrl;
    }

    /**
     * Puts the field into the form, in place of the one with the same name.
     * 
     * @param field
     *            - the field
     */
    public void putField(final FormField field) {
        fields.put(field.name, field);
    }

    /**
     * Posts the fields URL-encoded, a null value as empty, on a background thread. The answer, or
     * the error when the request fails, reaches the callback on the main thread as the obj of a
     * message.
     * 
     * @param callback
     *            - takes the answer
     */
    public void submit(final Handler.Callback callback) {
        final Handler handler = new Handler(Looper.getMainLooper(), callback);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer;
                try {
                    final StringBuilder body = new StringBuilder();
                    for (final FormField field : fields.values()) {
                        body.append(body.length() == 0 ? "" : "&")
                                .append(URLEncoder.encode(field.name, "UTF-8")).append('=')
                                .append(field.value == null ? "" : URLEncoder.encode(field.value, "UTF-8"));
                    }
                    final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    final OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes("UTF-8"));
                    out.close();
                    final InputStream in = connection.getInputStream();
                    final Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                    answer = scanner.hasNext() ? scanner.next() : "";
                    in.close();
                } catch (final IOException e) {
                    answer = e.toString();
                }
                handler.obtainMessage(0, answer).sendToTarget();
            }
        }).start();
    }

    /**
     * A field of a form.
     */
    public static class FormField {
        final String name;
        final String value;
        private final boolean required;
        private final String format;

        public FormField(final String fieldName, final String fieldValue, final boolean isRequired,
                final String fieldFormat) {
            this.name = fieldName;
            this.value = fieldValue;
            this.required = isRequired;
            this.format = fieldFormat;
        }

        public boolean isRequired() {
            return required;
        }

        public String getFormat() {
            return format;
        }
    }
}
