package LanneTro;

public interface TreeNode4
    extends QueryContext 
{
    void clear4();
    QueryContext getParent();
    void setParent(QueryContext parent);

    @Override
    int hashCode();
}
