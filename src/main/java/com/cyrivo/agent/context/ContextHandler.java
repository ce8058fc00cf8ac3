/*
 * Creates and ends test contexts for the agent. The servlet aspect that extends it calls
 * startContextHandler to start the processor once. It then calls fillMockContext, which decides
 * from the repository whether a named context replays recorded data. The two notification methods
 * tell the repository when a context starts and ends. The repository is the shared instance from
 * RepositoryImpl.getInstance.
 */
package com.cyrivo.agent.context;

import com.cyrivo.agent.core.ContextCurrentBean;
import com.cyrivo.agent.core.ContextCurrentManager;
import com.cyrivo.agent.core.processor.ProcessorHandleMain;
import com.cyrivo.agent.repository.IRepository;
import com.cyrivo.agent.repository.RepositoryImpl;
import com.cyrivo.agent.repository.model.MockContext;
import com.cyrivo.agent.utils.Constants;
import com.cyrivo.agent.utils.GlobalProperties;
import com.cyrivo.agent.utils.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContextHandler {

	private final static Logger LOG = Logger.getLogger(ContextHandler.class.getName());
	private static String PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

	IRepository repository = RepositoryImpl.getInstance();

	public void startContextHandler() {
		// The global flag is set before process runs, so later calls, including any made during
		// processing, skip straight past.
		if (!GlobalProperties.getInstance().isContextStart()) {
			LOG.info("Start Context Handler ... ");
			// Gestion du context
			GlobalProperties.getInstance().setContextStart(true);

			new ProcessorHandleMain().process();
		}
	}

	public void fillMockContext(ContextCurrentBean contextCurrentBean, String ctxName) throws ParseException, IOException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(PATTERN);

		// Contexts are looked up by the hash Utils.stringToSha256 gives for their name, not by the
		// name itself.
		String hashContext = Utils.stringToSha256(ctxName);
		MockContext mockContext = repository.getMockContextByHash(hashContext);
		LOG.fine("mockContext find by hash  [hash]=" + hashContext + " [name contexte]=" + ctxName + " [result mockContext]=" + mockContext);
		// A stored context counts as mock only when it also has an init date; one found without a
		// date is handled like an unknown context.
		if (mockContext != null && mockContext.getInitDate() != null) {
			Date initDate = mockContext.getInitDate();

			contextCurrentBean.setMock(true);

			// The init date is formatted and parsed back with PATTERN in the default time zone
			// before it becomes the bean's instant.
			String formattedInitDate = simpleDateFormat.format(initDate);
			Date parsedInitDate = simpleDateFormat.parse(formattedInitDate);
			contextCurrentBean.setDate(parsedInitDate.toInstant());

			// Each kind of recorded random value is copied only when present, so missing lists
			// leave the bean's own values untouched.
			if (mockContext.getRandomData() != null && mockContext.getRandomData().getRandomUUIDs() != null) {
				contextCurrentBean.setRandomUUIDs(mockContext.getRandomData().getRandomUUIDs());
			}
			if (mockContext.getRandomData() != null && mockContext.getRandomData().getRandomIntegers() != null) {
				contextCurrentBean.setRandomIntegers(mockContext.getRandomData().getRandomIntegers());
			}
			if (mockContext.getRandomData() != null && mockContext.getRandomData().getRandomLongs() != null) {
				contextCurrentBean.setRandomLongs(mockContext.getRandomData().getRandomLongs());
			}
			if (mockContext.getRandomData() != null && mockContext.getRandomData().getRandomFloats() != null) {
				contextCurrentBean.setRandomFloats(mockContext.getRandomData().getRandomFloats());
			}
			if (mockContext.getRandomData() != null && mockContext.getRandomData().getRandomDoubles() != null) {
				contextCurrentBean.setRandomDoubles(mockContext.getRandomData().getRandomDoubles());
			}
			if (mockContext.getRandomData() != null && mockContext.getRandomData().getRandomBooleans() != null) {
				contextCurrentBean.setRandomBooleans(mockContext.getRandomData().getRandomBooleans());
			}

		} else {
			// Unknown contexts run live: not mock, dated at the current time.
			contextCurrentBean.setMock(false);
			contextCurrentBean.setDate(new Date().toInstant());
		}

	}

	protected void sendEndContextNotification(String state) {
		ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
		// Only live contexts report their end; mock contexts send nothing.
		if (contextBean != null && !contextBean.isMock()) {
			Integer responseCode = repository.sendEndContextNotification(contextBean.getContextHash(), state);
			// A 202 answer is the expected outcome and logs at FINE; any other code logs as
			// SEVERE.
			Level level = responseCode.intValue() == Constants.Code.RETURN_END_CONTEXT_202.intValue() ? Level.FINE : Level.SEVERE;
			LOG.log(level, "Cyrivo proxy end notification code : " + responseCode);
		}
	}

	protected void sendStartContextNotification(String ctx) {
		repository.sendStartContextNotification(ctx);
	}



}
