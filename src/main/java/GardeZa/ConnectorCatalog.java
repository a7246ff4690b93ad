package GardeZa;

import java.io.IOException;

/**
 * A connector library found by the type finder, which describes itself from its manifest.
 */
interface ConnectorCatalog {
  ConnectorInfo getConnectorInfo(String jarName) throws IOException;
}
