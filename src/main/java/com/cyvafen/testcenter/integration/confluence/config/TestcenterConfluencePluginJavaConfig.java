/*
 * Spring configuration for the plugin's OSGi bundle. It imports host services such as UserManager
 * and PluginSettingsFactory as beans, builds the macro and the plugin component from them, and
 * exports the component and the configuration servlet back to OSGi. Beans are wired both through
 * method parameters and by calling the bean methods directly.
 */
package com.cyvafen.testcenter.integration.confluence.config;

import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.plugins.osgi.javaconfig.configs.beans.ModuleFactoryBean;
import com.atlassian.plugins.osgi.javaconfig.configs.beans.PluginAccessorBean;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.cyvafen.testcenter.integration.admin.PluginConfigurationServlet;
import com.cyvafen.testcenter.integration.confluence.api.TestcenterConfluencePluginComponent;
import com.cyvafen.testcenter.integration.confluence.impl.TestcenterConfluencePluginComponentImpl;
import com.cyvafen.testcenter.integration.confluence.macro.TestcenterMacro;

import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Java config class that hooks up OSGi services.
 */
@Configuration
@Import({ModuleFactoryBean.class, PluginAccessorBean.class})
public class TestcenterConfluencePluginJavaConfig {
    @Bean
    public ApplicationProperties applicationProperties() {
        // importOsgiService yields a bean backed by the host's OSGi service of that type, so
        // consumers here reach the host's instance rather than a new one.
        return OsgiServices.importOsgiService(ApplicationProperties.class);
    }

    @Bean
    public PageBuilderService pageBuilderService() { return OsgiServices.importOsgiService( PageBuilderService.class ); }

    @Bean
    public UserManager userManager() { return OsgiServices.importOsgiService(UserManager.class); }

    @Bean
    public PluginSettingsFactory pluginSettingsFactory() { return OsgiServices.importOsgiService( PluginSettingsFactory.class ); }

    @Bean
    public LoginUriProvider loginUriProvider() { return OsgiServices.importOsgiService( LoginUriProvider.class ); }

    @Bean
    public TemplateRenderer templateRenderer() { return OsgiServices.importOsgiService( TemplateRenderer.class); }

    /* instantiate TestcenterConfluencePluginComponentImpl and register it as component */
    @Bean
    public TestcenterConfluencePluginComponent testcenterConfluencePluginComponent(final ApplicationProperties applicationProperties) {

        // Inside a @Configuration class, calls such as pageBuilderService() go through Spring's
        // proxy, so the macro gets the same singleton beans as every other consumer. The macro is
        // built here and held only by the component.
        final TestcenterMacro macro = new TestcenterMacro( pageBuilderService(), pluginSettingsFactory(), userManager() );
        return new TestcenterConfluencePluginComponentImpl (applicationProperties, macro);
    }

    @Bean
    public FactoryBean<ServiceRegistration> registerPluginComponent(TestcenterConfluencePluginComponent testcenterConfluencePluginComponent) {
        // The null argument exports the component without extra service properties, under its
        // interface type.
        return OsgiServices.exportOsgiService(testcenterConfluencePluginComponent, null, TestcenterConfluencePluginComponent.class);
    }

    @Bean
    public PluginConfigurationServlet pluginConfigurationServlet() {
        // The servlet shares the userManager and pluginSettingsFactory beans with the macro and
        // builds its own SettingsPersistor in its constructor.
        return new PluginConfigurationServlet(userManager(), loginUriProvider(), templateRenderer(), pluginSettingsFactory());
    }

    @Bean
    public FactoryBean<ServiceRegistration> registerConfigurationServlet(PluginConfigurationServlet pluginConfigurationServlet) {
        // The servlet is published with its own class as the service type.
        return OsgiServices.exportOsgiService(pluginConfigurationServlet, null, PluginConfigurationServlet.class);
    }
}
