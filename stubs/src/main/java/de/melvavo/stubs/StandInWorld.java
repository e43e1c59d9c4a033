// Stand-in für eine Welt eines Spigot/Paper-Servers (kein echter Server): Entities sind Platzhalter der
// abgefragten Typen, die der Host hinzufügt und die sich mit remove() selbst entfernen.
package de.melvavo.stubs;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class StandInWorld implements World {

    private final String name;
    private final Environment environment;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public StandInWorld(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    /** Fügt count Entities des Typs hinzu (Monster.class, Item.class, ...). */
    public void spawn(Class<? extends Entity> type, int count) {
        for (int i = 0; i < count; i++) {
            // Each placeholder answers only remove, equals, hashCode and toString and throws
            // UnsupportedOperationException for any other call, unlike a real Bukkit entity.
            add((Entity) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) ->
                    switch (m.getName()) {
                        case "remove"   -> { entities.remove(proxy); yield null; }
                        case "equals"   -> proxy == args[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "toString" -> type.getSimpleName();
                        default -> throw new UnsupportedOperationException(m.getName());
                    }));
        }
    }

    void add(Entity entity)                        { entities.add(entity); }

    @Override public String getName()              { return name; }
    @Override public Environment getEnvironment()  { return environment; }
    @Override public Difficulty getDifficulty()    { return Difficulty.NORMAL; }
    @Override public List<Entity> getEntities()    { return entities; }
    /**
     * Gives 100 null slots, whereas a real world returns its actually loaded chunks.
     */
    @Override public Chunk[] getLoadedChunks()     { return new Chunk[100]; }

    @Override
    public List<Player> getPlayers() {
        return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }
}
