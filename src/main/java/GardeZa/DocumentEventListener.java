package GardeZa;

/**
 * Receives the document events that ObjectFacade forwards from its parser engine, in document
 * order.
 */
public interface DocumentEventListener
{
    void onStart(String information);

    void onEnd(String information);

    void onText(String text);

    void onMessage(int code, String text);

    void onAttributes(String element, String[] attributes);

    void onComment(String text);

    void onWarning(String text);

    void onCdata(String text);

    void onProperty(String name, String value);

    void onDeclaration(String text, String extra, String info, boolean standalone);

    void onEntity(String name, String value);

    void onElement(String namespace, String element, String qualifiedName, boolean isEmpty);
}
