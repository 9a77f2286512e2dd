package de.renleno.oracle4jasper.internal.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.SimpleJasperReportsContext;
import net.sf.jasperreports.extensions.ExtensionsRegistry;

/**
 * Context whose extensions set here come first, followed by those of the same type that the given
 * registry holds, so setting an extension type does not hide the ones the class path registers.
 * Types not set here come from the parent.
 */
public class TeamSimpleJasperReportsContext extends SimpleJasperReportsContext {

    private final ExtensionsRegistry extensionsRegistry;
    private final Map<Class<?>, List<?>> ownExtensions = new HashMap<>();

    public TeamSimpleJasperReportsContext(JasperReportsContext parent, ExtensionsRegistry extensionsRegistry) {
        super(parent);
        this.extensionsRegistry = extensionsRegistry;
    }

    @Override
    public <T> void setExtensions(Class<T> extensionType, List<? extends T> extensions) {
        this.ownExtensions.put(extensionType, extensions);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> getExtensions(Class<T> extensionType) {
        if (!this.ownExtensions.containsKey(extensionType))
            return super.getExtensions(extensionType);
        // Each extension once, those set here first.
        Set<T> merged = new LinkedHashSet<>((List<T>) this.ownExtensions.get(extensionType));
        merged.addAll(this.extensionsRegistry.getExtensions(extensionType));
        return new ArrayList<>(merged);
    }
}
