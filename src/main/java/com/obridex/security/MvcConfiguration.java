/*
 * Configures how the web server serves files: a browser viewer app from a directory supplied by
 * BrowserViewerService, stored DICOM files from the storage directory in the settings, and bundled
 * classpath static files for everything else, with index.html fallback for single-page routes.
 * Roots are read through suppliers on every request and resource caching is off, so a changed
 * directory takes effect without a restart. It also sets up the viewer-root redirect and extra
 * MIME types for the embedded container.
 */
package com.obridex.security;

import com.obridex.pacs.services.BrowserViewerService;
import com.obridex.pacs.services.VariableFactoryService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.web.server.MimeMappings;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.server.servlet.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.lang.Nullable;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.resource.AbstractResourceResolver;
import org.springframework.web.servlet.resource.PathResourceResolver;
import org.springframework.web.servlet.resource.ResourceResolverChain;

@Configuration
public class MvcConfiguration implements WebMvcConfigurer {

    private final BrowserViewerService browserViewerService;
    /**
     * Looked up lazily, per request, through storageDir, so this configuration does not need the
     * settings bean to exist when it is built.
     */
    private final ObjectProvider<VariableFactoryService> variableFactoryService;

    public MvcConfiguration(BrowserViewerService browserViewerService,
                            ObjectProvider<VariableFactoryService> variableFactoryService) {
        this.browserViewerService = browserViewerService;
        this.variableFactoryService = variableFactoryService;
    }

    /**
     * Each chain is created with caching off, so every request re-runs the resolvers and re-reads
     * the root suppliers.
     */
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // Browser viewer app, served from the viewer directory with index.html fallback
        registry.addResourceHandler("/viewer-app/**")
                .setCacheControl(CacheControl.noCache())
                .resourceChain(false).addResolver(
                        new FolderResolver(browserViewerService::getViewerDir, true));
        // Stored DICOM files, served from the configured storage directory
        registry.addResourceHandler("/dicom/**")
                .setCacheControl(CacheControl.noCache())
                .resourceChain(false).addResolver(
                        new FolderResolver(this::storageDir, false));
        // Static assets; unknown paths fall back to the single-page app's index.html
        registry.addResourceHandler("/**")
                .addResourceLocations("classpath:/static/")
                .resourceChain(false)
                .addResolver(new PathResourceResolver() {
                    @Override
                    protected Resource getResource(String resourcePath,
                                                   Resource location) throws IOException {
                        // Any missing or unreadable path gets index.html here, even one with a
                        // file extension such as a missing script, unlike FolderResolver, which
                        // falls back only for paths without an extension.
                        Resource requestedResource = location.createRelative(resourcePath);
                        return requestedResource.exists()
                                && requestedResource.isReadable()
                                ? requestedResource
                                : new ClassPathResource("/static/index.html");
                    }
                });
    }

    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        // The viewer root is redirected to its trailing-slash form, which forwards to index.html
        registry.addRedirectViewController("/viewer-app", "/viewer-app/");
        // With the trailing slash the browser's base URL is the viewer folder, so relative links
        // inside index.html resolve under /viewer-app/.
        registry.addViewController("/viewer-app/")
                .setViewName("forward:/viewer-app/index.html");
    }

    @Nullable
    private File storageDir() {
        VariableFactoryService v = variableFactoryService.getIfAvailable();
        String dir = v != null ? v.getStorageDir() : null;
        // A missing settings bean, no storage dir or a blank one all give null, which
        // FolderResolver treats as nothing to serve.
        return dir != null && !dir.isBlank() ? new File(dir) : null;
    }

    /**
     * MIME mappings for the static web viewer, applied to the embedded
     * container: .wasm -> application/wasm, .mjs -> text/javascript,
     * .json -> application/json, .dcm -> application/dicom.
     */
    @Bean
    public WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> viewerMimeTypes() {
        return factory -> {
            // Starts from a copy of the defaults because setMimeMappings replaces the factory's
            // whole table; adding to an empty set would drop every standard type.
            MimeMappings mappings = new MimeMappings(MimeMappings.DEFAULT);
            mappings.add("wasm", "application/wasm");
            mappings.add("mjs", "text/javascript");
            mappings.add("json", "application/json");
            mappings.add("dcm", "application/dicom");
            factory.setMimeMappings(mappings);
        };
    }

    /**
     * Filesystem resource resolver rooted at a directory. Requests are
     * resolved strictly under the (normalized) root — traversal rejected.
     * {@code spaFallback} serves index.html for paths whose last segment has
     * no file extension; other unresolved requests fall through to other handlers.
     */
    private static final class FolderResolver extends AbstractResourceResolver {

        private final Supplier<File> root;

        private final boolean spaFallback;

        FolderResolver(Supplier<File> root, boolean spaFallback) {
            this.root = root;
            this.spaFallback = spaFallback;
        }

        @Nullable
        @Override
        protected Resource resolveResourceInternal(@Nullable HttpServletRequest request,
                                                   String requestPath,
                                                   List<? extends Resource> locations,
                                                   ResourceResolverChain chain) {
            // The supplier is read on each call, so the root can change between requests; a
            // missing root, or one that is not a directory, resolves nothing.
            File base = root.get();
            if (base == null || !base.isDirectory()) {
                return null;
            }
            Path basePath = base.toPath().toAbsolutePath().normalize();
            Path target = basePath.resolve(requestPath).normalize();
            // Path.startsWith compares whole name elements. With root /data/store, "../etc/x"
            // normalizes to /data/etc/x and is rejected, and /data/store2 would not count as
            // inside. An absolute request path replaces the root in resolve and is rejected the
            // same way unless it lies under the root.
            if (!target.startsWith(basePath)) {
                return null;
            }
            File file = target.toFile();
            if (file.isFile() && file.canRead()) {
                return new FileSystemResource(file);
            }
            // For example, "study/42" has the last segment "42" with no dot and gets index.html,
            // while a missing "js/app.js" returns null; a path ending in "/" has an empty last
            // segment and also falls back.
            if (spaFallback && !lastSegment(requestPath).contains(".")) {
                File index = new File(base, "index.html");
                if (index.isFile()) {
                    return new FileSystemResource(index);
                }
            }
            return null;
        }

        @Nullable
        @Override
        protected String resolveUrlPathInternal(String resourceUrlPath,
                                                List<? extends Resource> locations,
                                                ResourceResolverChain chain) {
            // URLs are passed back unchanged, with no check that a file exists and no version
            // rewriting.
            return resourceUrlPath;
        }

        private static String lastSegment(String path) {
            int i = path.lastIndexOf('/');
            return i >= 0 ? path.substring(i + 1) : path;
        }
    }
}
