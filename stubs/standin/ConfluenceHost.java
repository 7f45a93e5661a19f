// Stand-in for the Confluence host, which can't be had here: it loads the plug-in as Confluence does
// and serves its pages on this machine. It does the host's part and no more.
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.cyvafen.testcenter.integration.admin.PluginConfigurationServlet;
import com.cyvafen.testcenter.integration.confluence.macro.TestcenterMacro;
import com.cyvafen.testcenter.integration.rest.PluginConfigurationAPI;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Settings (system properties): confluence.port (8090; 0 takes a free one) and confluence.users, a
 * comma-separated list of name:e-mail:password[:admin]. The current user of a request comes from
 * HTTP basic authentication.
 */
public class ConfluenceHost {
    public static final String CONTEXT = "/confluence";
    public static final String DEFAULT_USERS =
            "admin:admin@example.com:admin:admin,anna:anna@example.com:anna,bob:bob@example.com:bob";

    private final UserManager users = new UserManager();
    private final PageBuilderService pageBuilder = new PageBuilderService();
    private final LoginUriProvider loginUris = new LoginUriProvider(CONTEXT + "/login.action");
    private final Map<String, Map<String, String>> webResources = new LinkedHashMap<>();
    private String servletPath;
    private String restPath;
    private ClassPathXmlApplicationContext plugin;
    private TestcenterMacro macro;
    private Server server;

    public static void main(String[] args) throws Exception {
        ConfluenceHost host = start(Integer.getInteger("confluence.port", 8090),
                System.getProperty("confluence.users", DEFAULT_USERS));
        System.out.println("Confluence stand-in at http://localhost:" + host.getPort() + CONTEXT + "/display?Project=...");
        host.server.join();
    }

    public static ConfluenceHost start(int port, String userList) throws Exception {
        ConfluenceHost host = new ConfluenceHost();
        for (String entry : userList.split(",")) {
            String[] user = entry.split(":");
            host.users.addUser(user[0], user[1], user[2], user.length > 3 && user[3].equals("admin"));
        }
        host.readDescriptor();
        host.startPlugin();
        host.serve(port);
        return host;
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public UserManager getUserManager() {
        return users;
    }

    public ClassPathXmlApplicationContext getPluginContext() {
        return plugin;
    }

    public void stop() throws Exception {
        server.stop();
        plugin.close();
    }

    /** Reads the servlet, REST and web resource modules of the plug-in's atlassian-plugin.xml. */
    private void readDescriptor() throws Exception {
        Document descriptor;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        String pluginKey = descriptor.getDocumentElement().getAttribute("key");
        Element servlet = (Element) descriptor.getElementsByTagName("servlet").item(0);
        servletPath = "/plugins/servlet" + servlet.getElementsByTagName("url-pattern").item(0).getTextContent();
        Element rest = (Element) descriptor.getElementsByTagName("rest").item(0);
        restPath = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version");
        NodeList modules = descriptor.getElementsByTagName("web-resource");
        for (int i = 0; i < modules.getLength(); i++) {
            Element module = (Element) modules.item(i);
            Map<String, String> files = new LinkedHashMap<>();
            NodeList resources = module.getElementsByTagName("resource");
            for (int r = 0; r < resources.getLength(); r++) {
                Element resource = (Element) resources.item(r);
                files.put(resource.getAttribute("name"), resource.getAttribute("location"));
            }
            webResources.put(pluginKey + ":" + module.getAttribute("key"), files);
        }
    }

    /** Fills the service registry, starts the plug-in's Spring context and creates its macro. */
    private void startPlugin() {
        OsgiServices.REGISTRY.put(UserManager.class, users);
        OsgiServices.REGISTRY.put(PluginSettingsFactory.class, new PluginSettingsFactory());
        OsgiServices.REGISTRY.put(LoginUriProvider.class, loginUris);
        OsgiServices.REGISTRY.put(ApplicationProperties.class, new ApplicationProperties("Confluence"));
        OsgiServices.REGISTRY.put(TemplateRenderer.class, new TemplateRenderer());
        OsgiServices.REGISTRY.put(PageBuilderService.class, pageBuilder);
        plugin = new ClassPathXmlApplicationContext("classpath*:META-INF/spring/*.xml");
        macro = new TestcenterMacro(plugin.getBean(PageBuilderService.class), plugin.getBean(PluginSettingsFactory.class),
                plugin.getBean(UserManager.class));
    }

    private void serve(int port) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(CONTEXT);
        context.addFilter(new FilterHolder(new Filter() {
            @Override
            public void init(FilterConfig config) {
            }

            @Override
            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                    throws IOException, ServletException {
                HttpServletRequest http = (HttpServletRequest) request;
                users.setRemoteUser(authenticatedUser(http));
                try {
                    if (users.getRemoteUsername() == null && http.getServletPath().startsWith("/rest/"))
                        ((HttpServletResponse) response).sendError(401);
                    else
                        chain.doFilter(request, response);
                } finally {
                    users.setRemoteUser(null);
                }
            }

            @Override
            public void destroy() {
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(plugin.getBean(PluginConfigurationServlet.class)), servletPath);
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(PluginConfigurationAPI.class)
                .property(ServerProperties.WADL_FEATURE_DISABLE, true))), restPath + "/*");
        context.addServlet(new ServletHolder(servlet(this::download)), "/download/resources/*");
        context.addServlet(new ServletHolder(servlet(this::statusBadge)), "/plugins/servlet/status-macro/placeholder");
        context.addServlet(new ServletHolder(servlet(this::login)), "/login.action");
        context.addServlet(new ServletHolder(servlet(this::display)), "/display");
        server.setHandler(context);
        server.start();
    }

    private interface Page {
        void handle(HttpServletRequest request, HttpServletResponse response) throws IOException;
    }

    private static HttpServlet servlet(Page page) {
        return new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                page.handle(request, response);
            }
        };
    }

    private String authenticatedUser(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic "))
            return null;
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && users.authenticate(credentials[0], credentials[1]) ? credentials[0] : null;
    }

    /**
     * The login page: asks the browser for basic authentication, then returns to os_destination. A
     * user who was logged in already has been refused that page: he gets a page that says so.
     */
    private void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String destination = String.valueOf(request.getParameter("os_destination"));
        boolean asked = request.getCookies() != null
                && Arrays.stream(request.getCookies()).anyMatch(cookie -> cookie.getName().equals("login-asked"));
        if (users.getRemoteUsername() == null) {
            response.addCookie(new Cookie("login-asked", "1"));
            response.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
            response.sendError(401);
        } else if (asked) {
            Cookie done = new Cookie("login-asked", "");
            done.setMaxAge(0);
            response.addCookie(done);
            response.sendRedirect(destination);
        } else {
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().printf("<html><body><p>%s may not open %s.</p></body></html>", users.getRemoteUsername(),
                    destination.replace("&", "&amp;").replace("<", "&lt;"));
        }
    }

    /** Serves the files of the plug-in's web resources: /download/resources/<module key>/<name>. */
    private void download(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] path = request.getPathInfo() == null ? new String[0] : request.getPathInfo().substring(1).split("/", 2);
        Map<String, String> files = path.length == 2 ? webResources.get(path[0]) : null;
        String location = null;
        for (Map.Entry<String, String> file : files == null ? Map.<String, String>of().entrySet() : files.entrySet()) {
            if (path[1].equals(file.getKey()) || (file.getKey().endsWith("/") && path[1].startsWith(file.getKey())
                    && !path[1].contains("..")))
                location = file.getValue() + path[1].substring(file.getKey().length());
        }
        InputStream in = location == null ? null : getClass().getClassLoader().getResourceAsStream(location);
        if (in == null) {
            response.sendError(404);
            return;
        }
        response.setContentType(location.endsWith(".js") ? "text/javascript;charset=utf-8"
                : location.endsWith(".css") ? "text/css;charset=utf-8" : location.endsWith(".png") ? "image/png"
                : "application/octet-stream");
        try (in) {
            in.transferTo(response.getOutputStream());
        }
    }

    /** The status badge that the Badge modes show: the title on the given colour. */
    private void statusBadge(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, String> colours = Map.of("Green", "#14892c", "Red", "#d04437", "Yellow", "#f6c342", "Blue", "#3572b0");
        String colour = colours.getOrDefault(String.valueOf(request.getParameter("colour")), "#707070");
        String title = String.valueOf(request.getParameter("title")).replace("&", "&amp;").replace("<", "&lt;");
        response.setContentType("image/svg+xml;charset=utf-8");
        response.getWriter().printf("<svg xmlns='http://www.w3.org/2000/svg' width='88' height='18'>"
                + "<rect width='88' height='18' rx='3' fill='%s'/><text x='44' y='13' fill='white' font-family='sans-serif'"
                + " font-size='11' font-weight='bold' text-anchor='middle'>%s</text></svg>", colour, title);
    }

    /**
     * A page with one testcenter macro whose parameters are the query's; output=preview renders it
     * as the editor does, output=pdf as an export does.
     */
    private void display(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (users.getRemoteUsername() == null) {
            StringJoiner query = new StringJoiner("&", "?", "").setEmptyValue("");
            request.getParameterMap().forEach((name, values) -> Arrays.stream(values).forEach(value -> query.add(
                    URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8))));
            response.sendRedirect(loginUris.getLoginUri(URI.create(request.getRequestURL() + query.toString())).toString());
            return;
        }
        Map<String, String> parameters = new HashMap<>();
        request.getParameterMap().forEach((name, values) -> parameters.put(name, values[0]));
        String outputType = parameters.containsKey("output") ? parameters.remove("output") : "display";
        String html;
        try {
            html = macro.execute(parameters, "", new ConversionContext(outputType));
        } catch (MacroExecutionException ex) {
            html = "<p>" + ex.getMessage() + "</p>";
        }
        // This AJS object offers only contextPath, whereas the AJS that Confluence puts on its
        // pages has many more members.
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset='utf-8'><title>TestCenter</title>\n"
                + "<script>var AJS = { contextPath: function () { return '" + CONTEXT + "'; } };</script>\n");
        Set<String> required = pageBuilder.drainRequired();
        for (String key : required) {
            for (String name : webResources.getOrDefault(key, Map.of()).keySet()) {
                String url = CONTEXT + "/download/resources/" + key + "/" + name;
                if (name.endsWith(".css"))
                    page.append("<link rel='stylesheet' href='").append(url).append("'>\n");
                else if (name.endsWith(".js"))
                    page.append("<script src='").append(url).append("'></script>\n");
            }
        }
        page.append("</head><body>\n<div class='wiki-content'>Test result: ").append(html).append("</div>\n</body></html>\n");
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().write(page.toString());
    }
}
