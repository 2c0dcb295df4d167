package mp.lib.model;

/**
 * A form that declares its card fields; only the declared ones are asked for.
 */
public class CardForm extends PaymentForm {
    public CardForm(final String formUrl) {
        super(formUrl);
    }

    public FormField getField(final String name) {
        return fields.get(name);
    }
}
