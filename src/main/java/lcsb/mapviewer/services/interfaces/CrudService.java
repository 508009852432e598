/*
 * Generic service contract over an entity type T and a filter-key type P, with paged listing and
 * filtered counting.
 */
package lcsb.mapviewer.services.interfaces;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface CrudService<T, P> {
  Page<T> getAll(Map<P, Object> filter, Pageable pageable);

  T getById(int id);

  void update(T object);

  void remove(T object);

  long getCount(Map<P, Object> filterOptions);

  void add(T object);

  void removeAll();
}
