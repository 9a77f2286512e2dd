package de.renleno.oracle4jasper.internal.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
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
    private final Set<Class<?>> ownTypes = new HashSet<>();

    public TeamSimpleJasperReportsContext(JasperReportsContext parent, ExtensionsRegistry extensionsRegistry) {
        super(parent);
        this.extensionsRegistry = extensionsRegistry;
    }

    @Override
    public <T> void setExtensions(Class<T> extensionType, List<? extends T> extensions) {
        this.ownTypes.add(extensionType);
        super.setExtensions(extensionType, extensions);
    }

    @Override
    public <T> List<T> getExtensions(Class<T> extensionType) {
        List<T> extensions = super.getExtensions(extensionType);
        if (!this.ownTypes.contains(extensionType))
            return extensions;
        // Each extension once, those set here first.
        Set<T> merged = new LinkedHashSet<>(extensions);
        merged.addAll(this.extensionsRegistry.getExtensions(extensionType));
        return new ArrayList<>(merged);
    }
}
