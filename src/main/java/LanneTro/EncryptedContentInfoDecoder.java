package LanneTro;

class EncryptedContentInfoDecoder extends AbstractQuery {
	@Override
	protected void refreshContext() throws Exception {
		validateDatetimeFormat();
		if (normalizeQuery()) parserContext = buildContext();
		
		if (!connection.isOpen()) {
			connection.open();
		}
	}

	@Override
	protected String getCommandText(ExpressionList<QualifiedObject> columns) throws Exception {
		return null;
	}
	
	@Override
	protected String getCommandTextWithParams(ExpressionList<QualifiedObject> columns, ColumnInfo2[] expressionInfos) throws Exception {
		return null;
	}
	
	@Override
	protected String getSelectText(ExpressionList<QualifiedObject> columns) throws Exception {
		return null;
	}
	
	@Override
	protected boolean getNormalizationOptions() {
		if (query == null || query.getUpdate() == null || query.getUpdate().getSelectSource() == null)
			return false;		
		return true;	
	}
}
