package com.selvirio.stratusphere;

import java.util.concurrent.CountDownLatch;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the Stratusphere API server: loads the Spring context {@code stratusphere-api.xml}, whose beans
 * publish the services, and keeps running until the process is stopped.
 */
public class StratusphereApiServer {

	public static void main(String[] args) throws InterruptedException {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("stratusphere-api.xml");
		context.registerShutdownHook();
		new CountDownLatch(1).await();
	}
}
