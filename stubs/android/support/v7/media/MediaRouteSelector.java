// Stand-in for the mediarouter-v7 support library 28 (not served): the control categories a
// route must support.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps only the category list; the library class also has equals, isEmpty and asBundle.
 */
public final class MediaRouteSelector {
	private final List<String> controlCategories;

	private MediaRouteSelector(List<String> controlCategories) {
		this.controlCategories = Collections.unmodifiableList(controlCategories);
	}

	public List<String> getControlCategories() {
		return controlCategories;
	}

	public static final class Builder {
		private final List<String> controlCategories = new ArrayList<>();

		public Builder() {
		}

		public Builder addControlCategory(String category) {
			if (category == null) {
				throw new IllegalArgumentException("category must not be null");
			}
			if (!controlCategories.contains(category)) {
				controlCategories.add(category);
			}
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(new ArrayList<>(controlCategories));
		}
	}
}
