/*
 * Gathers ConnectionSettings4 objects written through RecordChannel. readRecords does nothing, and
 * getResults hands out the live vector, so later writes show up in it.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Vector;

class ResultCollector implements RecordChannel
{
    private Vector<ConnectionSettings4> results;

    public ResultCollector()
    {
        results = new Vector<ConnectionSettings4>();
    }

    public Vector<ConnectionSettings4> getResults()
    {
        return results;
    }

    @Override
    public void writeRecord(TableAccessor accessor) throws ApiException2
    {
        ConnectionSettings4 settings = accessor.getSettings();
        // The accessor's connection string is parsed into the accessor's own settings object,
        // which is then stored as returned.
        StringUtil.parseSettings(accessor.getConnectionString(), settings, false);
        results.add(settings);
    }

    @Override
    public void readRecords(ArrayList<ConnectionSettings4> list)
            throws ApiException2
    {
        // not needed
    }
}
