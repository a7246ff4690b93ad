/*
 * Orders strings ignoring case by delegating to String.CASE_INSENSITIVE_ORDER.
 */
package LanneTro;

import java.util.Comparator;

public class CaseInsensitiveComparator implements Comparator<String> {
	@Override
	public int compare(String a, String b){
		return String.CASE_INSENSITIVE_ORDER.compare(a, b);
	}
}
