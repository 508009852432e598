/*
 * Base for integration tests, booting the full application context. It gives subclasses a helper
 * for calendar times relative to now. It also gives a helper that saves a fresh user in its own
 * committed transaction.
 */
package lcsb.mapviewer;

import java.util.Calendar;
import java.util.UUID;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import lcsb.mapviewer.model.user.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs the tests in the program's own context, with the web server on a random port.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
public abstract class SpringTestBase {
  @PersistenceContext
  private EntityManager entityManager;

  @Autowired
  private TransactionTemplate transactionTemplate;

  /**
   * Negative seconds give a past time, e.g. inSeconds(-60) is one minute ago, which the tests use
   * for expired tokens.
   */
  protected static Calendar inSeconds(final int seconds) {
    final Calendar result = Calendar.getInstance();
    result.add(Calendar.SECOND, seconds);
    return result;
  }

  protected User createUser(final boolean admin, final boolean curator) {
    final User user = new User();
    // A random login keeps users from different tests apart, since users are never deleted between
    // tests.
    user.setLogin("user-" + UUID.randomUUID());
    user.setAdmin(admin);
    user.setCurator(curator);
    // Committed at once through the template, so the user is visible to services that run in their
    // own transactions.
    transactionTemplate.executeWithoutResult(status -> entityManager.persist(user));
    return user;
  }
}
