package com.alibaba.dts.client.route;

/**
 * How the grid tasks of one processor are routed to the nodes; set by processor class name.
 */
public class RouteRule {
}
