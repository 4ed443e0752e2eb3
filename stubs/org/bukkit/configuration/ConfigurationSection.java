// Stand-in for the Bukkit API, which no registry here serves.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
	private final Map<String, Object> values = new LinkedHashMap<>();

	public ConfigurationSection(final Map<?, ?> map) {
		map.forEach((key, value) -> values.put(String.valueOf(key), value));
	}

	public Object get(final String path) {
		final int dot = path.indexOf('.');
		if (dot < 0) {
			return values.get(path);
		}
		final ConfigurationSection section = getConfigurationSection(path.substring(0, dot));
		return section == null ? null : section.get(path.substring(dot + 1));
	}

	/** Lists the keys of this section alone: the deep listing is not stood in, as QuaraDex only asks getKeys(false). */
	public Set<String> getKeys(final boolean deep) {
		return new LinkedHashSet<>(values.keySet());
	}

	public ConfigurationSection getConfigurationSection(final String path) {
		final Object value = get(path);
		return value instanceof Map ? new ConfigurationSection((Map<?, ?>) value) : null;
	}

	public String getString(final String path, final String def) {
		final Object value = get(path);
		return value == null || value instanceof Map ? def : String.valueOf(value);
	}

	public long getLong(final String path, final long def) {
		final Object value = get(path);
		return value instanceof Number ? ((Number) value).longValue() : def;
	}

	public boolean getBoolean(final String path, final boolean def) {
		final Object value = get(path);
		return value instanceof Boolean ? (Boolean) value : def;
	}

	public List<String> getStringList(final String path) {
		final Object value = get(path);
		final List<String> list = new ArrayList<>();
		if (value instanceof List) {
			for (final Object item : (List<?>) value) {
				// Keeps every non-null item as text, whereas Bukkit keeps only strings and
				// primitive wrappers.
				if (item != null) {
					list.add(String.valueOf(item));
				}
			}
		}
		return list;
	}
}
