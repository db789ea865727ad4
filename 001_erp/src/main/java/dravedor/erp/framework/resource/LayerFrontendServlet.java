/*
 * Serves static frontend files over HTTP GET by mapping the request path to a directory on disk.
 * The first path segment names a layer. The "app", "plg" and "ext" layers take one or two more
 * segments that name a solution, plugin or extension. Each definition's deployment mode picks
 * either a source tree under the framework directory or the deployed "frontend" folder. The rest
 * of the path is resolved inside that folder and checked to stay within it. The file is then
 * streamed, with ETag and Last-Modified validation that can answer 304 instead.
 */
package dravedor.erp.framework.resource;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 前端资源处理Servlet
 */
public class LayerFrontendServlet extends HttpServlet {

    private static Logger log = Logger.getLogger(LayerFrontendServlet.class);

    /**
     * HTTP date pattern in the US locale so day and month names come out in English; the static
     * block pins it to GMT, and because SimpleDateFormat keeps mutable state, callers lock on it.
     */
    protected static final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    static {
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Path info is the part after the servlet mapping, e.g. "/app/crm/js/main.js"; null or
        // blank means nothing to serve.
        String pathInfo = req.getPathInfo();
        if (StringUtils.isBlank(pathInfo)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "资源路径不允许为空");
            return;
        }

        // Drops the leading slash, leaving "app/crm/js/main.js"; a value with no further slash has
        // no file part after the layer name and is rejected.
        pathInfo = pathInfo.substring(1);
        if (pathInfo.indexOf("/") == -1) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "资源路径格式错误");
            return;
        }
        String layerName = pathInfo.substring(0, pathInfo.indexOf("/"));
        LayerDefination layerDefination = null;
        try {
            // Any exception from the lookup leaves the definition null, so a lookup failure is
            // answered like an unknown layer with 404.
            layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
        } catch (Exception e) {
        }
        if (layerDefination == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("资源路径格式错误，不存在%s层", layerName));
            return;
        }
        // Keeps the slash, so the remainder starts with "/", e.g. "/crm/js/main.js"; the branches
        // below check for a second slash from index 1 before cutting the next segment.
        pathInfo = pathInfo.substring(pathInfo.indexOf("/"));

        File frontendDir = null;
        // The "app", "plg" and "ext" names must still be registered layers to get this far.
        if ("app".equals(layerName)) {
            // 来自应用的资源需要识别出应用
            if (pathInfo.indexOf("/", 1) == -1) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "资源路径格式错误");
                return;
            }
            // With "/crm/js/main.js" the solution name becomes "crm" and the remainder
            // "/js/main.js".
            pathInfo = trimStartSlashChar(pathInfo);
            String solutionName = pathInfo.substring(0, pathInfo.indexOf("/"));
            SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
            if (solutionDefinition == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("资源路径格式错误，不存在%s应用", solutionName));
                return;
            }
            if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
                // Source mode serves from the client source tree laid out as
                // layers/<layer>/<solution>; otherwise from the solution's own "frontend"
                // directory.
                frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", layerName, solutionName));
            } else {
                frontendDir = new File(solutionDefinition.getSolutionDir(), "frontend");
            }
            pathInfo = pathInfo.substring(pathInfo.indexOf("/"));
        } else if ("plg".equals(layerName)) {
            // 来自解决方案插件的资源需要识别出应用和插件
            if (pathInfo.indexOf("/", 1) == -1) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "资源路径格式错误");
                return;
            }
            pathInfo = trimStartSlashChar(pathInfo);
            // The solution is only checked for existence; the plugin is looked up by its own name
            // alone. For "/crm/audit/x.js" the solution is "crm", the plugin "audit" and the
            // remainder "/x.js".
            String solutionName = pathInfo.substring(0, pathInfo.indexOf("/"));
            SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
            if (solutionDefinition == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("资源路径格式错误，不存在%s应用", solutionName));
                return;
            }
            pathInfo = pathInfo.substring(pathInfo.indexOf("/"));
            if (pathInfo.indexOf("/", 1) == -1) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "资源路径格式错误");
                return;
            }
            pathInfo = trimStartSlashChar(pathInfo);
            String pluginName = pathInfo.substring(0, pathInfo.indexOf("/"));
            SolutionPluginDefinition pluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(pluginName);
            if (pluginDefinition == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("资源路径格式错误，不存在%s插件", pluginName));
                return;
            }
            if (pluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
                frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s/%s", layerName, solutionName, pluginName));
            } else {
                frontendDir = new File(pluginDefinition.getSolutionPluginDir(), "frontend");
            }
            pathInfo = pathInfo.substring(pathInfo.indexOf("/"));
        } else if ("ext".equals(layerName)) {
            // 来自解决方案扩展的资源需要识别出扩展
            if (pathInfo.indexOf("/", 1) == -1) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "资源路径格式错误");
                return;
            }
            pathInfo = trimStartSlashChar(pathInfo);
            String solutionName = pathInfo.substring(0, pathInfo.indexOf("/"));
            // The segment is looked up as an extension name in the extension manager, not in the
            // solution manager.
            SolutionExtensionDefinition extensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
            if (extensionDefinition == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("资源路径格式错误，不存在%s扩展", solutionName));
                return;
            }
            if (extensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
                frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", layerName, solutionName));
            } else {
                frontendDir = new File(extensionDefinition.getSolutionExtensionDir(), "frontend");
            }
            pathInfo = pathInfo.substring(pathInfo.indexOf("/"));
        } else {
            // 普通的层
            if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
                // A plain layer uses the whole remainder as the file path, e.g. "/core/a.js" gives
                // layer "core" and file "/a.js".
                frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s", layerName));
            } else {
                frontendDir = new File(layerDefination.getLayerDir(), "frontend");
            }
        }
        File resourceFile = new File(frontendDir, pathInfo);
        // Segments such as ".." could otherwise resolve outside the frontend folder; such requests
        // get 404 with the raw path as message.
        if (!isInsideDir(frontendDir, resourceFile)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, req.getPathInfo());
            return;
        }
        // Directories, missing files and unreadable files are all reported as 404 rather than
        // being told apart.
        if (!Files.exists(resourceFile.toPath()) || Files.isDirectory(resourceFile.toPath()) || !Files.isReadable(resourceFile.toPath())) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, req.getPathInfo());
            return;
        }
        serveResource(req, resp, resourceFile);
    }

    /**
     * Sets type and length headers, runs the two conditional checks, which may end the response
     * with 304, then copies the file bytes to the response.
     */
    protected void serveResource(HttpServletRequest request, HttpServletResponse response, File resource) throws IOException {
        // The MIME type comes from the container's mapping of the file name; with no mapping, no
        // content type is set.
        String contentType = this.getServletContext().getMimeType(resource.getName());
        if (contentType != null) {
            response.setContentType(contentType);
        }
        // A zero length sets no length header. Sizes up to int range use setContentLength, and
        // larger ones are written as a text header.
        long contentLength = resource.length();
        if (contentLength > 0) {
            if (contentLength < Integer.MAX_VALUE) {
                response.setContentLength((int) contentLength);
            } else {
                response.setHeader("content-length", contentLength + "");
            }
        }
        // The ETag joins size and modification time, e.g. a 1024-byte file with mtime 5000 gives
        // "T-1024-5000", so either changing alters the tag.
        String eTag = String.format("T-%s-%s", resource.length(), resource.lastModified());
        long lastModified = resource.lastModified();
        // If-None-Match runs first; a false result means a 304 or 412 has already been set and no
        // body follows.
        if (!this.checkIfNoneMatch(request, response, eTag)) {
            return;
        }
        if (!this.checkIfModifiedSince(request, response, lastModified, eTag)) {
            return;
        }
        response.setHeader("ETag", eTag);
        synchronized (format) {
            response.setHeader("Last-Modified", format.format(new Date(lastModified)));
        }
        ServletOutputStream ostream = null;

        try {
            ostream = response.getOutputStream();
        } catch (IllegalStateException e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.format("获取响应输出流错误：%s", request.getPathInfo()));
            return;
        } catch (IOException e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.format("获取响应输出流错误：%s", request.getPathInfo()));
            return;
        }
        // The container may refuse a buffer size change once output has started; that refusal is
        // ignored and the default buffer is kept.
        try {
            response.setBufferSize(2048);
        } catch (IllegalStateException ignored) {
        }
        // Copies in 2048-byte chunks until read returns -1; try-with-resources closes the file
        // stream on both success and error.
        try (InputStream istream = new FileInputStream(resource)) {
            byte[] buf = new byte[2048];
            int length = -1;
            while ((length = istream.read(buf)) != -1) {
                ostream.write(buf, 0, length);
            }
        } catch (IOException e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.format("响应资源错误：%s", request.getPathInfo()));
            return;
        }
    }

    /**
     * Returns true when the request has no If-None-Match header or none of its values match. "*"
     * matches any tag. Otherwise the header is split on commas and each trimmed token is compared
     * exactly, so "a, T-1024-5000" matches the tag "T-1024-5000". On a match GET and HEAD get 304
     * with the ETag and other methods get 412. Either way it returns false so the caller stops.
     */
    protected boolean checkIfNoneMatch(HttpServletRequest request, HttpServletResponse response, String eTag) throws IOException {
        String headerValue = request.getHeader("If-None-Match");
        if (headerValue != null) {
            boolean conditionSatisfied = false;
            if (!headerValue.equals("*")) {
                StringTokenizer commaTokenizer = new StringTokenizer(headerValue, ",");
                while (!conditionSatisfied && commaTokenizer.hasMoreTokens()) {
                    String currentToken = commaTokenizer.nextToken();
                    if (currentToken.trim().equals(eTag)) {
                        conditionSatisfied = true;
                    }
                }
            } else {
                conditionSatisfied = true;
            }
            if (conditionSatisfied) {
                if (!"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod())) {
                    response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
                    return false;
                }
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                response.setHeader("ETag", eTag);
                return false;
            }
        }
        return true;
    }

    /**
     * Only consulted when If-None-Match is absent, so a present but unmatched tag always leads to
     * a full response. HTTP dates carry whole seconds, so one second is added before comparing. A
     * file modified 500 ms after the header's time gives 500 < 1000 and still gets 304.
     */
    private boolean checkIfModifiedSince(HttpServletRequest request, HttpServletResponse response, long lastModified, String eTag) {
        try {
            long headerValue = request.getDateHeader("If-Modified-Since");
            if (headerValue != -1 && request.getHeader("If-None-Match") == null && lastModified < headerValue + 1000) {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return false;
            }
            return true;
        } catch (IllegalArgumentException illegalArgument) {
            return true;
        }
    }

    /**
     * Both paths are made absolute and normalized before the prefix test, so "dir/../x" collapses
     * to "x" and fails. startsWith on Path compares whole name elements, so "front" is not a
     * prefix of "frontend2".
     */
    private boolean isInsideDir(File dir, File file) {
        Path base = dir.toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return target.startsWith(base);
    }

    /**
     * Removes at most one leading slash.
     */
    private String trimStartSlashChar(String pathInfo) {
        if (pathInfo.startsWith("/")) {
            pathInfo = pathInfo.substring(1);
        }
        return pathInfo;
    }

}
