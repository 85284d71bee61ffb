// Stands in for the platform's DatabaseFacade: an in-memory store.
package org.fenlario.core.db;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenlario.header.vo.ResourceVO;
import org.fenlario.header.vo.ResourceVO_;

public class DatabaseFacade {
    static final List<Object> store = new CopyOnWriteArrayList<>();

    public <T> T updateAndRefresh(T vo) {
        synchronized (store) {
            store.removeIf(o -> o == vo || (vo instanceof ResourceVO && o.getClass() == vo.getClass()
                    && Objects.equals(((ResourceVO) o).getUuid(), ((ResourceVO) vo).getUuid())));
            store.add(vo);
        }
        return vo;
    }

    public <T> T findByUuid(String uuid, Class<T> clazz) {
        return Q.New(clazz).eq(ResourceVO_.uuid, uuid).find();
    }

    public void remove(Object vo) {
        store.remove(vo);
    }
}
