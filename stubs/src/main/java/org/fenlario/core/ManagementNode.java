// Stands in for the platform's management node: fills global properties and configs, builds the Spring
// context from the stand-in beans and the plug-in's wiring, starts every Component, then tells every
// ManagementNodeReadyExtensionPoint that the node is ready.
package org.fenlario.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.CountDownLatch;

import org.fenlario.core.componentloader.PluginRegistry;
import org.fenlario.core.config.GlobalConfig;
import org.fenlario.core.config.GlobalConfigDef;
import org.fenlario.core.config.GlobalConfigDefinition;
import org.fenlario.core.config.GlobalConfigValidation;
import org.fenlario.core.db.DatabaseFacade;
import org.fenlario.core.encrypt.EncryptFacade;
import org.fenlario.core.externalservice.ExternalServiceManager;
import org.fenlario.core.thread.ThreadFacade;
import org.fenlario.header.Component;
import org.fenlario.header.core.BypassWhenUnitTest;
import org.fenlario.header.managementnode.ManagementNodeReadyExtensionPoint;
import org.fenlario.header.rest.RESTFacade;
import org.fenlario.utils.Utils;
import org.fenlario.utils.logging.CLogger;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class ManagementNode {
    private static final CLogger logger = Utils.getLogger(ManagementNode.class);
    public static final String PLUGIN_XML = "classpath:springConfigXml/ExternalService.xml";

    public static ApplicationContext boot() {
        try {
            for (Class<?> c : scan(GlobalPropertyDefinition.class)) {
                fillGlobalProperties(c);
            }
            for (Class<?> c : scan(GlobalConfigDefinition.class)) {
                defineGlobalConfigs(c);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }

        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(ExternalServiceManager.class);
        context.registerBean(ThreadFacade.class);
        context.registerBean(PluginRegistry.class);
        context.registerBean(DatabaseFacade.class);
        context.registerBean(EncryptFacade.class);
        context.registerBean(RESTFacade.class);
        new XmlBeanDefinitionReader(context).loadBeanDefinitions(PLUGIN_XML);
        context.refresh();

        for (Component c : context.getBeansOfType(Component.class).values()) {
            if (CoreGlobalProperty.UNIT_TEST_ON && bypassedWhenUnitTest(c)) {
                continue;
            }
            c.start();
        }
        context.getBeansOfType(ManagementNodeReadyExtensionPoint.class).values().forEach(ManagementNodeReadyExtensionPoint::managementNodeReady);
        return context;
    }

    private static Iterable<Class<?>> scan(Class<? extends java.lang.annotation.Annotation> annotation) throws ClassNotFoundException {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(annotation));
        java.util.List<Class<?>> classes = new java.util.ArrayList<>();
        for (BeanDefinition def : scanner.findCandidateComponents("org.fenlario")) {
            classes.add(Class.forName(def.getBeanClassName()));
        }
        return classes;
    }

    private static void fillGlobalProperties(Class<?> clazz) throws IllegalAccessException {
        for (Field f : clazz.getDeclaredFields()) {
            GlobalProperty p = f.getAnnotation(GlobalProperty.class);
            if (p != null && Modifier.isStatic(f.getModifiers())) {
                f.set(null, GlobalConfig.convert(System.getProperty(p.name(), p.defaultValue()), f.getType()));
            }
        }
    }

    private static void defineGlobalConfigs(Class<?> clazz) throws IllegalAccessException {
        for (Field f : clazz.getDeclaredFields()) {
            GlobalConfigDef def = f.getAnnotation(GlobalConfigDef.class);
            if (def != null && Modifier.isStatic(f.getModifiers())) {
                ((GlobalConfig) f.get(null)).define(def, f.getAnnotation(GlobalConfigValidation.class));
            }
        }
    }

    private static boolean bypassedWhenUnitTest(Component c) {
        try {
            return c.getClass().getMethod("start").isAnnotationPresent(BypassWhenUnitTest.class);
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ApplicationContext context = boot();
        logger.info(String.format("management node[ip: %s] is ready", Platform.getManagementServerIp()));
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
                context.getBeansOfType(Component.class).values().forEach(Component::stop)));
        new CountDownLatch(1).await();
    }
}
