// Stand-in for Qualcomm SNPE's entry point (a vendor neural-network runtime for a phone's DSP and
// GPU, not to be had here). The builder reads the placeholder model file that the SDK hands it and
// builds a NeuralNetwork stand-in that computes its outputs plainly from its inputs.
package com.qualcomm.qti.snpe;

import android.app.Application;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SNPE {
    public static class NeuralNetworkBuilder {
        private List<String> model;
        private List<String> outputLayers;
        private Map<String, int[]> inputDimensions;

        public NeuralNetworkBuilder(Application application) {
        }

        public NeuralNetworkBuilder setDebugEnabled(boolean enabled) {
            return this;
        }

        public NeuralNetworkBuilder setOutputLayers(String... layers) {
            outputLayers = Arrays.asList(layers);
            return this;
        }

        public NeuralNetworkBuilder setRuntimeOrder(NeuralNetwork.Runtime... runtimes) {
            return this;
        }

        public NeuralNetworkBuilder setInputDimensions(Map<String, int[]> dimensions) {
            inputDimensions = dimensions;
            return this;
        }

        public NeuralNetworkBuilder setUseUserSuppliedBuffers(boolean use) {
            return this;
        }

        public NeuralNetworkBuilder setPerformanceProfile(NeuralNetwork.PerformanceProfile profile) {
            return this;
        }

        /** Reads the model: lines "network KIND", "input NAME dims..." and "output LAYER TENSOR dims...". */
        public NeuralNetworkBuilder setModel(InputStream stream, int size) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            model = reader.lines().filter(line -> !line.isEmpty() && !line.startsWith("#")).collect(java.util.stream.Collectors.toList());
            return this;
        }

        public NeuralNetwork build() {
            if (model == null) {
                throw new IllegalStateException("No model set");
            }
            return new NeuralNetwork(model, outputLayers, inputDimensions);
        }
    }
}
