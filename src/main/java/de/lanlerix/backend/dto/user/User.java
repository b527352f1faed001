package de.lanlerix.backend.dto.user;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's account: the vehicles, the registered devices and the points balance. The current
 * vehicle is the first one of the list.
 */
public class User {

    private List<Vehicle> vehicles;
    private List<Device> devices;
    private int points;

    public User() {
    }

    /**
     * @return the first vehicle, or null when the user has none
     */
    public Vehicle getCurrentVehicle() {
        return this.vehicles == null || this.vehicles.isEmpty() ? null : this.vehicles.get(0);
    }

    /**
     * Replaces the vehicle with the same id, or puts the vehicle first (the current one) when the
     * list has no vehicle with its id.
     */
    public void setVehicle(Vehicle vehicle) {
        if (this.vehicles == null) {
            this.vehicles = new ArrayList<Vehicle>();
        }
        for (int i = 0; i < this.vehicles.size(); i++) {
            String id = this.vehicles.get(i).getId();
            if (id != null ? id.equals(vehicle.getId()) : vehicle.getId() == null) {
                this.vehicles.set(i, vehicle);
                return;
            }
        }
        this.vehicles.add(0, vehicle);
    }

    public List<Vehicle> getVehicles() {
        return this.vehicles;
    }

    public void setVehicles(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }

    public List<Device> getDevices() {
        return this.devices;
    }

    public int getPoints() {
        return this.points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || User.class != o.getClass()) return false;

        User that = (User) o;

        if (points != that.points) return false;
        if (vehicles != null ? !vehicles.equals(that.vehicles) : that.vehicles != null) return false;
        return devices != null ? devices.equals(that.devices) : that.devices == null;
    }

    @Override
    public int hashCode() {
        int result = vehicles != null ? vehicles.hashCode() : 0;
        result = 31 * result + (devices != null ? devices.hashCode() : 0);
        result = 31 * result + points;
        return result;
    }

    @Override
    public String toString() {
        return "User{" + "vehicles=" + vehicles + ", devices=" + devices + ", points=" + points + '}';
    }
}
