/*
 * Bundles a PacketMessage with lists of ErrorToken and KeyValueEntry. The fields are final, but
 * the lists are stored exactly as passed in.
 */
package GardeZa;

import java.util.List;

public final class ProviderBundle {
	public final PacketMessage settings;
	public final List<ErrorToken> filters;
	public final List<KeyValueEntry> interceptors;

	public ProviderBundle(
		PacketMessage settings,
		List<ErrorToken> filters,
		List<KeyValueEntry> interceptors) {
		this.settings = settings;
		this.filters = filters;
		this.interceptors = interceptors;
	}
}
