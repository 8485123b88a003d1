/*
 * Builds the adapter implementation that matches the context's adapter type, and hands the same
 * context to its constructor.
 */
package com.cyralix.adapter;

import com.cyralix.adapter.gdlink.GDLinkOperation;
import com.cyralix.adapter.jlink.JLinkOperation;

public class AdapterFactory {
	public static AdapterInterface createAdapter(AdapterContext context) {
		if (context.getAdapterType() == TargetAdapter.AdapterType.JLink) {
			return new JLinkOperation(context);
		} else if (context.getAdapterType() == TargetAdapter.AdapterType.GDLink) {
			return new GDLinkOperation(context);
		}

		// Any other adapter type, including an unset null type, ends here, so callers must check
		// for null.
		return null;
	}
}
