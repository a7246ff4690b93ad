/*
 * Supplies Japanese translations for a fixed set of English message templates and serves them to
 * MessageFormatter through the NameResolver interface. The static helpers format a message or
 * build an exception with the shared INSTANCE as resolver.
 */
package GardeZa;

import java.util.Hashtable;

public class MessageBundle implements NameResolver {

    public static MessageBundle INSTANCE = new MessageBundle();
    /**
     * Keys are the exact English templates, placeholders included; any difference in wording
     * misses the lookup.
     */
    private Hashtable<String, String> translations = null;

    protected MessageBundle() {
        translations = new Hashtable<String, String>();
        
        translations.put("The inputs could not be processed. An invalid attribute name '{0}' was used.", "入力値は処理できませんでした。無効な属性名'{0}'が使用されました。");
        translations.put("The operation {0} expects one of the following as a value for the attribute {1}'. The eligible values are: {2}.", "操作{0}は、属性{1}のために以下のいずれかを必要とします。有効値:{2}");
        translations.put("The operation {0} expects a single value for the attribute {1}. More than one value was provided.", "操作{0}は、属性{1}のために1つのみの値を必要とします。1つ以上の値が指定されました。");
        translations.put("The attribute {0} is required by {1}.", "{1}は、属性{0}を必要とします。");
        translations.put("The operation {0} expects one of the following as a value for the attribute {1}. The eligible values are: {2}.", "操作{0}は、属性{1}のために以下のいずれかを必要とします。有効値:{2}");
        translations.put("At least one attribute matching {0} is required to call the operation {1}.", "操作{1}を呼び出すには、{0}に一致する最低1つの属性が必要です。");
        translations.put("Trying to access an array as a value. Please use name# to get the count, or name#1 to reference a value.", "値として配列にアクセスしようとしています。カウントを取得するにはname#を使用し、または値を参照するにはname#1を使用してください。");
        translations.put("Trying to access the value of an attribute that does not exist.", "存在していない属性の値にアクセスしようとしています。");
    }

    @Override
    public String resolve(String bundleName, String key) {

        // The key itself is the fallback, returned for any other bundle name or for a template
        // with no entry.
        String answer = key;

        // Calling equals on bundleName means a null name throws NullPointerException.
        if (bundleName.equals(MessageFormatter.BUNDLE_NAME)) {
            String message = this.translations.get(key);
            if (message != null) {
                answer = message;
            }
        }

        return answer;
    }
    
    /**
     * Both helpers pass the shared INSTANCE, so translations apply to every message they produce.
     */
    public static String formatMessage(String key, Object ... parameters) {
        return MessageFormatter.format(INSTANCE, key, parameters);
    }
    
    public static ApiException2 formatLocalized(String exceptionClassName, String key, Object ... parameters) {
        return MessageFormatter.createException(INSTANCE, exceptionClassName, key, parameters);
    }
}
