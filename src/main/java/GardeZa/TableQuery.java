package GardeZa;

public interface TableQuery extends EventSink2 {

    ParsedStatement getSqlStatement();

    int getFetchSize();

    int getQueryTimeout();

    ExecutionContext getParameters();

    void execute(ParsedStatement statement) throws Exception;

    ConnectionProperties executeQuery(KindCode kindCode) throws Exception;
}
