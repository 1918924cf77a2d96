// Stand-in for Forge's ForgeConfigSpec: the builder the mod defines its values with, and loading from
// a TOML file with night-config, where a missing, mistyped or out-of-range value takes its default and
// the file is written back with every value and comment. A value read before its spec is loaded throws,
// as in Forge. Not Forge's code.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private boolean loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> value : values) value.spec = this;
    }

    /** Host part: the spec is unloaded from its registration until the mod loader loads it. */
    public void unload() { loaded = false; }

    /**
     * Forge's spec has no such method; there the mod loader reads the file and hands it to the
     * spec, which corrects it.
     */
    public void load(Path file) {
        try {
            Files.createDirectories(file.getParent());
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot create " + file.getParent(), e);
        }
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).preserveInsertionOrder().build()) {
            boolean changed = !Files.exists(file);
            if (!changed) config.load();
            for (ConfigValue<?> value : values) changed |= value.load(config);
            if (changed) config.save();
        }
        loaded = true;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        private List<String> pathOf(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            return full;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(pathOf(name), defaultValue, comment));
        }

        /**
         * Forge clamps an out-of-range number to the nearest bound, while this stub's load resets
         * it to the default.
         */
        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(name), defaultValue, comment + "\nRange: " + min + " ~ " + max,
                    o -> o instanceof Integer i && i >= min && i <= max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(name), defaultValue, comment + "\nRange: " + min + " ~ " + max,
                    o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            // Forge drops only the elements that fail the validator and keeps the rest, using the
            // default if none remain; here one bad element resets the whole list.
            return add(new ConfigValue<>(pathOf(name), defaultValue, comment,
                    o -> o instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public <T> Pair<T, ForgeConfigSpec> configure(Function<Builder, T> consumer) {
            T holder = consumer.apply(this);
            return Pair.of(holder, new ForgeConfigSpec(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> validator;
        private T value;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            if (!spec.loaded) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return value;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) { return (T) raw; }

        /** Takes the file's value or the default; returns whether the file must be written back. */
        boolean load(CommentedConfig config) {
            Object raw = config.get(path);
            boolean valid = raw != null && validator.test(raw);
            value = valid ? convert(raw) : defaultValue;
            if (!valid) config.set(path, defaultValue);
            if (comment != null) config.setComment(path, comment);
            return !valid;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, o -> o instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment, Predicate<Object> validator) {
            super(path, defaultValue, comment, validator);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, String comment, Predicate<Object> validator) {
            super(path, defaultValue, comment, validator);
        }

        @Override
        Double convert(Object raw) { return ((Number) raw).doubleValue(); }
    }
}
