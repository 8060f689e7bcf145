/*
 * Spring configuration that scans this package for components and defines two beans: a lazily
 * created message source for the connector's texts, and the "gitlab-bugtracker" configurable
 * plugin. The plugin bean is built from that message source and from the injected configuration
 * service. Other classes in the package look up the message source by its bean name,
 * "gitlabConnectorMessageSource".
 */
package org.bravibex.tm.plugin.bugtracker.gitlab;

import javax.inject.Named;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.bravibex.csp.core.bugtracker.core.NamespacedBugtrackerMessageSource;
import org.bravibex.tm.api.config.SquashPathProperties;
import org.bravibex.tm.plugin.bugtracker.gitlab.service.ConfigurationService;

@Configuration
@ComponentScan
public class GitLabBugtrackerConnectorConfig {
    private final SquashPathProperties squashPathProperties;
    private final ConfigurationService configurationService;

    /**
     * The configuration service is picked by its qualifier name, so another ConfigurationService
     * bean in the context cannot be injected here by mistake.
     */
    public GitLabBugtrackerConnectorConfig(SquashPathProperties squashPathProperties, @Named("squash.tm.plugin.bugtracker.gitlab.ConfigurationService") ConfigurationService configurationService) {
        this.squashPathProperties = squashPathProperties;
        this.configurationService = configurationService;
    }

    /* Internationalization support. */
    @Bean
    @Lazy
    public MessageSource gitlabConnectorMessageSource() {
        final ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
        // Once the cache has expired, the message property files are checked again for changes, at
        // most every 60 seconds.
        messageSource.setCacheSeconds(60);
        messageSource.setBasenames("classpath:/org/bravibex/tm/plugin/bugtracker/gitlab/messages");
        // The reloadable source is wrapped together with the "bugtracker.gitlab." namespace, and
        // the wrapper is the bean other classes receive.
        return new NamespacedBugtrackerMessageSource(messageSource, "bugtracker.gitlab.");
    }

    @Bean(name = "gitlab-bugtracker")
    GitLabConfigurablePlugin gitLabConfigurablePlugin(){
        // Inside a @Configuration class this call goes through Spring's proxy, so the plugin gets
        // the container's message source bean rather than a second instance.
        return new GitLabConfigurablePlugin(gitlabConnectorMessageSource(), configurationService);
    }
}
