/*
 * Generic create, read, update, delete and count for one entity class through the container's
 * EntityManager. Subclasses pass the class to the constructor and map each filter property to an
 * attribute path. getAll and getCount turn every map entry into an equality predicate and combine
 * them with AND. The class-level annotation runs every public method in a transaction.
 */
package lcsb.mapviewer.persist.dao;

import java.util.List;
import java.util.Map;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import org.springframework.transaction.annotation.Transactional;

/**
 * Data access on JPA's EntityManager; a filter maps each property to the value that it must equal.
 *
 * @param <T>
 *          entity class
 * @param <P>
 *          filter property
 */
@Transactional
public abstract class BaseDao<T, P> {
  @PersistenceContext
  protected EntityManager entityManager;

  /**
   * Serves both for find and, by its simple name, as the entity name in JPQL strings, so it relies
   * on the entity keeping its default name.
   */
  private final Class<T> clazz;

  protected BaseDao(final Class<T> clazz) {
    this.clazz = clazz;
  }

  /**
   * The path of the entity attribute that a filter property compares.
   */
  protected abstract Path<?> getPath(Root<T> root, P property);

  public T getById(final int id) {
    return entityManager.find(clazz, id);
  }

  public void add(final T object) {
    entityManager.persist(object);
  }

  public void update(final T object) {
    entityManager.merge(object);
  }

  public void delete(final T object) {
    // remove accepts only managed instances, so a detached object is merged first and the managed
    // copy is removed.
    entityManager.remove(entityManager.contains(object) ? object : entityManager.merge(object));
  }

  public List<T> getAll(final Map<P, Object> filter) {
    final CriteriaQuery<T> query = entityManager.getCriteriaBuilder().createQuery(clazz);
    final Root<T> root = query.from(clazz);
    // Several where predicates are joined with AND; an empty filter adds no restriction and
    // returns every row.
    return entityManager.createQuery(query.where(getPredicates(root, filter))).getResultList();
  }

  public long getCount(final Map<P, Object> filter) {
    final CriteriaQuery<Long> query = entityManager.getCriteriaBuilder().createQuery(Long.class);
    final Root<T> root = query.from(clazz);
    query.select(entityManager.getCriteriaBuilder().count(root));
    return entityManager.createQuery(query.where(getPredicates(root, filter))).getSingleResult();
  }

  public void deleteAll() {
    // A bulk JPQL delete runs straight in the database and does not update entities already loaded
    // into the persistence context.
    entityManager.createQuery("DELETE FROM " + clazz.getSimpleName()).executeUpdate();
  }

  protected T getByProperty(final String property, final Object value) {
    final TypedQuery<T> query = entityManager.createQuery(
        "FROM " + clazz.getSimpleName() + " WHERE " + property + " = :value", clazz);
    // When several rows match, the first one returned wins; no match gives null.
    return query.setParameter("value", value).getResultStream().findFirst().orElse(null);
  }

  private Predicate[] getPredicates(final Root<T> root, final Map<P, Object> filter) {
    final CriteriaBuilder builder = entityManager.getCriteriaBuilder();
    return filter.entrySet().stream()
        .map(entry -> builder.equal(getPath(root, entry.getKey()), entry.getValue()))
        .toArray(Predicate[]::new);
  }
}
