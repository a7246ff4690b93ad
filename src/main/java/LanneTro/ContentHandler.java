package LanneTro;

/*
Listener of a writer's events: each XML write it makes, and its close.
*/

public interface ContentHandler extends XmlWriter2
{
    /*
    The output of the given name was closed.
    */
    void notifyClose(String name);
}
