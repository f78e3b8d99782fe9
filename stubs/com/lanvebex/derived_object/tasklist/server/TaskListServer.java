/*
 * Stand-in for the task-list server that the TaskListSender senders post to. An HTTP server on
 * 127.0.0.1 with one endpoint per TaskListSender.CONTEXT_*, each filing the posted body (the
 * Base64 text of a message) under its TaskList.Kind with the project's TaskListWrite, for
 * TaskListRead to find. It answers 200, or 503 when the task cannot be filed (a full list).
 */
package com.lanvebex.derived_object.tasklist.server;

import com.lanvebex.derived_object.logger.Log;
import com.lanvebex.derived_object.tasklist.TaskList;
import com.lanvebex.derived_object.tasklist.TaskListWrite;
import com.lanvebex.derived_object.tasklist.communication.TaskListSender;
import com.lanvebex.thbbuilderclient.statusList.StatusListException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class TaskListServer {

	private static final int SC_OK = 200;
	private static final int SC_METHOD_NOT_ALLOWED = 405;
	private static final int SC_SERVICE_UNAVAILABLE = 503;

	private final HttpServer server;
	private final TaskListWrite writer;
	private final Log log;

	/**
	 * Starts listening on 127.0.0.1; port 0 takes a free port.
	 */
	public TaskListServer(String rootFolder, int port) throws IOException {
		log = new Log(Log.LOG_NAMES.SubmitServlet, Log.getTMPfile(), TaskListServer.class);
		writer = new TaskListWrite(rootFolder, log.logger);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		route(TaskListSender.CONTEXT_REPS, TaskList.Kind.REPS);
		route(TaskListSender.CONTEXT_RETRY_REPS, TaskList.Kind.RETRYREPS);
		route(TaskListSender.CONTEXT_ASSEMBLIES, TaskList.Kind.ASSEMBLIES);
		route(TaskListSender.CONTEXT_DELETES, TaskList.Kind.DELETES);
		route(TaskListSender.CONTEXT_RETRY_DELETES, TaskList.Kind.RETRYDELETES);
		server.start();
		log.logger.info("Task list server on {} over {}", getURL(), rootFolder);
	}

	private void route(String context, TaskList.Kind kind) {
		server.createContext(context, exchange -> submit(exchange, kind));
	}

	private void submit(HttpExchange exchange, TaskList.Kind kind) throws IOException {
		int code = SC_OK;
		if (!"POST".equals(exchange.getRequestMethod())) {
			code = SC_METHOD_NOT_ALLOWED;
		} else {
			try (InputStream body = exchange.getRequestBody()) {
				writer.submitTask(body.readAllBytes(), log.logger, kind);
			} catch (StatusListException e) {
				log.logger.error("Failed to file a {} task : ", kind, e);
				code = SC_SERVICE_UNAVAILABLE;
			}
		}
		exchange.sendResponseHeaders(code, -1);
		exchange.close();
	}

	/**
	 * The root URL that the TaskListSender senders take.
	 */
	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Arguments: the task-list root folder and the port.
	 */
	public static void main(String... argv) throws IOException {
		if (argv.length != 2) {
			System.err.println("Usage: TaskListServer <rootFolder> <port>");
			System.exit(1);
		}
		TaskListServer server = new TaskListServer(argv[0], Integer.parseInt(argv[1]));
		System.out.println("Task list server listening on " + server.getURL() + " over " + argv[0]);
	}
}
