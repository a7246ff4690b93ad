package LanneTro;

class TableScanQuery extends TableQueryBase {}
