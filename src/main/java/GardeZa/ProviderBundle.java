package GardeZa;

import java.util.List;

public final class ProviderBundle {
	public final PacketMessage settings;
	public final List<FilterEntry> filters;
	public final List<KeyValueEntry> interceptors;

	public ProviderBundle(
		PacketMessage settings,
		List<FilterEntry> filters,
		List<KeyValueEntry> interceptors) {
		this.settings = settings;
		this.filters = filters;
		this.interceptors = interceptors;
	}
}
